/*
 * Tests how SectionedListAdapter lays three ArrayAdapters out in one list. Each non-empty section
 * gets a header row followed by its items, and one shadow row ends the list. Every test starts
 * from the sections added in addSections. The tests check the count, how positions map, which rows
 * are enabled, the view types, the built views and change notices.
 */
package com.oblato.mytruck.customViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblato.mytruck.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SectionedListAdapterTest {

    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh adapter with
     * headers from the given layout.
     */
    private final SectionedListAdapter adapter = new SectionedListAdapter(c, R.layout.view_list_section_header);
    private ArrayAdapter<String> first;

    private ArrayAdapter<String> section(String... items) {
        // Copies into an ArrayList so add() works; the list from Arrays.asList alone has a fixed
        // size.
        return new ArrayAdapter<>(c, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(items)));
    }

    // Sections of 2, 0 and 3 items: header 0, items 1-2, header 3, items 4-6, shadow 7.
    @Before
    public void addSections() {
        first = section("a1", "a2");
        adapter.addSection("A", first);
        adapter.addSection("B", section());
        // This section disables its item 1, which sits at adapter position 5.
        adapter.addSection("C", new ArrayAdapter<String>(c, android.R.layout.simple_list_item_1,
                new String[] {"c1", "c2", "c3"}) {
            @Override
            public boolean isEnabled(int position) {
                return position != 1;
            }
        });
    }

    @Test
    public void countHasHeadersOfNonEmptySectionsAndOneShadowRow() {
        // Items 2 + 3, headers for A and C and the shadow row make 8; an adapter with no sections
        // still has the shadow row, so 1.
        assertEquals(8, adapter.getCount());
        assertEquals(1, new SectionedListAdapter(c, R.layout.view_list_section_header).getCount());
    }

    @Test
    public void positionsMapToHeadersItemsAndShadow() {
        // Headers give their titles and the shadow gives null; empty B has no header, so C's
        // header is at 3.
        Object[] expected = {"A", "a1", "a2", "C", "c1", "c2", "c3", null};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("position " + i, expected[i], adapter.getItem(i));
        }
    }

    @Test
    public void onlyItemsEnabledBySectionAreEnabled() {
        // Headers and the shadow row are never enabled; items follow their section, so position 5
        // is off.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
        assertFalse(adapter.isEnabled(5));
        assertFalse(adapter.isEnabled(7));
    }

    @Test
    public void viewTypesAreShadowHeaderThenEachSectionsTypes() {
        // Type 0 is the shadow and 1 the headers; then each section adds its own types in order: A
        // takes 2, empty B still takes 3 and C takes 4, so 5 types.
        assertEquals(5, adapter.getViewTypeCount());
        assertEquals(0, adapter.getItemViewType(7));
        assertEquals(1, adapter.getItemViewType(3));
        assertEquals(2, adapter.getItemViewType(1));
        assertEquals(4, adapter.getItemViewType(4));
    }

    @Test
    public void viewsAreHeaderTitleItemAndShadow() {
        assertEquals("C", ((TextView) adapter.getView(3, null, null)).getText().toString());
        assertEquals("c2", ((TextView) adapter.getView(5, null, null)).getText().toString());
        // The shadow row is a plain View, not a subclass.
        assertEquals(View.class, adapter.getView(7, null, null).getClass());
    }

    @Test
    public void sectionChangesReachObserversUntilCleared() {
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Adding to section A notifies the observer once and grows the count from 8 to 9.
        first.add("a3");
        assertEquals(1, changes[0]);
        assertEquals(9, adapter.getCount());
        // After clear only the shadow row is left, and later changes to a former section are no
        // longer passed on.
        adapter.clear();
        assertEquals(1, adapter.getCount());
        first.add("a4");
        assertEquals(1, changes[0]);
    }
}
