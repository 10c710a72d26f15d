/*
 * Unit tests of PairStack check that pairs come back last in, first out, that lastElement reads
 * the top without removing it, that pop and lastElement give null on an empty stack, and that
 * clear empties it.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PairStackTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with its own empty stack.
     */
    private final PairStack<String, Integer> stack = new PairStack<>();

    @Test
    public void popReturnsPairsInReverseOrderOfPush() {
        stack.push("a", 1);
        stack.push("b", 2);
        PairStack<String, Integer>.Pair top = stack.pop();
        assertEquals("b", top.first());
        assertEquals(Integer.valueOf(2), top.second());
        assertEquals("a", stack.pop().first());
        assertEquals(0, stack.size());
    }

    @Test
    public void lastElementReturnsTopWithoutRemovingIt() {
        stack.push("a", 1);
        stack.push("b", 2);
        assertEquals("b", stack.lastElement().first());
        assertEquals(2, stack.size());
        assertEquals("b", stack.pop().first());
    }

    @Test
    public void popAndLastElementGiveNullWhenEmpty() {
        assertNull(stack.pop());
        assertNull(stack.lastElement());
    }

    @Test
    public void clearRemovesAllPairs() {
        stack.push("a", 1);
        stack.push("b", 2);
        stack.clear();
        assertEquals(0, stack.size());
        assertNull(stack.lastElement());
    }
}
