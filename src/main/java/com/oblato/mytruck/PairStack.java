/*
 * A last-in-first-out stack of two-value pairs kept in an ArrayList whose last element is the top.
 * push appends, pop removes and returns the top, and lastElement returns it without removing it;
 * both return null on an empty stack instead of throwing.
 */
package com.oblato.mytruck;

import java.util.ArrayList;

public class PairStack<T1, T2> {

    public class Pair {
        private T1 first;
        private T2 second;

        /**
         * Private, so only push can create pairs.
         */
        private Pair(T1 first, T2 second) {
            this.first = first;
            this.second = second;
        }

        public T1 first() {
            return first;
        }

        public T2 second() {
            return second;
        }
    }

    private ArrayList<Pair> stack = new ArrayList<>();

    public void push(T1 t1, T2 t2) {
        stack.add(new Pair(t1, t2));
    }

    public Pair pop() {
        if (!stack.isEmpty()) {
            return stack.remove(stack.size() - 1);
        } else {
            return null;
        }
    }

    public int size() {
        return stack.size();
    }

    public Pair lastElement() {
        if (!stack.isEmpty()) {
            return stack.get(stack.size() - 1);
        } else {
            return null;
        }
    }

    public void clear() {
        stack.clear();
    }
}
