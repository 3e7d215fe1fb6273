/*
 * Checks that an RItem whose value is set as an int and then an int array, or the reverse, is
 * flagged as a conflict and prints as int 0x0.
 */
package com.gartevik.rtxt.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RItemTest {

    @Test
    public void intAgainstArrayAndBackIsConflictOfZero() {
        RItem item = new RItem("attr", "a", 1);
        item.setIntArray(new int[]{1});
        assertTrue(item.isConflict());
        assertEquals("int attr a 0x0", item.getLine());

        item = new RItem("attr", "b", new int[]{1});
        item.setInt(1);
        assertTrue(item.isConflict());
        assertEquals("int attr b 0x0", item.getLine());
    }
}
