/*
 * Checks that newInstance stores its two arguments in the fragment's arguments bundle under param1
 * and param2.
 */
package com.welmetro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void newInstanceKeepsBothArguments() {
        // No activity is needed here; the fragment is only created, never attached.
        PlayerFragment fragment = PlayerFragment.newInstance("one", "two");
        assertEquals("one", fragment.getArguments().getString("param1"));
        assertEquals("two", fragment.getArguments().getString("param2"));
    }
}
