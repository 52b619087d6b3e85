/*
 * Checks the limits EvvirexContext puts on its context values: a cap on their number, caps on key
 * and value lengths, and that replacing an existing key uses no new slot.
 */
package com.evvirex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvvirexContextTest {
    private static String text(int length) {
        // A zero-filled char array with every \0 replaced by 'a' gives a string of length letters
        // a.
        return new String(new char[length]).replace('\0', 'a');
    }

    @Test
    public void contextValuesAreLimited() {
        EvvirexContext tag = new EvvirexContext(new EventQueue(), "app", "Checkout", "bob", "Application");
        for (int i = 0; i < 11; i++) {
            tag.setContextValue("k" + i, "v" + i);
        }
        // Ten values, beside the SDK's own UserName and SDK_EVENT_TYPE.
        assertEquals(12, tag.getContextValues().size());
        // The eleventh value, k10, is refused.
        assertNull(tag.getContextValue("k10"));

        tag.removeContextForKey("k0");
        // Removing k0 frees one slot, and a 65-char key and a 257-char value are both refused; a
        // 64-char key with a 256-char value then fills the slot again.
        tag.setContextValue(text(65), "v");
        tag.setContextValue("long", text(257));
        assertNull(tag.getContextValue("long"));
        tag.setContextValue(text(64), text(256));
        assertEquals(text(256), tag.getContextValue(text(64)));
        assertEquals(12, tag.getContextValues().size());
    }

    @Test
    public void anUpdatedValueTakesNoFurtherPlace() {
        EvvirexContext tag = new EvvirexContext(new EventQueue(), "app", "Checkout", "bob", "Application");
        for (int i = 0; i < 10; i++) {
            tag.setContextValue("step", "s" + i);
        }
        tag.setContextValue("cart", "3 items");
        assertEquals("s9", tag.getContextValue("step"));
        assertEquals("3 items", tag.getContextValue("cart"));
    }
}
