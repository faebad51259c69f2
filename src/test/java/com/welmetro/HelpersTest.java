package com.welmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void backportListsAreUnmodifiableAndRefuseNull() {
        List<?> list = ListBackport.of(new Object[]{"a", "b"});
        assertEquals(Arrays.asList("a", "b"), list);
        assertEquals(Arrays.asList("year_sub_1"), SingleListBackport.of("year_sub_1"));
        assertThrows(UnsupportedOperationException.class, () -> list.remove(0));
        assertThrows(UnsupportedOperationException.class, () -> SingleListBackport.of("x").clear());
        assertThrows(NullPointerException.class, () -> ListBackport.of(new Object[]{"a", null}));
        assertThrows(NullPointerException.class, () -> SingleListBackport.of(null));
    }

    @Test
    public void newInstanceKeepsBothArguments() {
        PlayerFragment fragment = PlayerFragment.newInstance("one", "two");
        assertEquals("one", fragment.getArguments().getString("param1"));
        assertEquals("two", fragment.getArguments().getString("param2"));
    }
}
