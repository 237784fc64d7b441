/*
 * Checks that BoundingRect starts at width 500, height 500, x 0 and y 0, and that
 * updateFromJSObject changes only the keys the object holds and leaves everything unchanged on
 * null.
 */
package com.cyvodor.capacitorgooglemaps;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoundingRectTest {

    @Test
    public void updateOverwritesOnlyPresentKeys() throws Exception {
        BoundingRect rect = new BoundingRect();
        assertRect(rect, 500, 500, 0, 0);

        // Only width and y are given, so height stays 500 and x stays 0.
        rect.updateFromJSObject(new JSObject("{\"width\":320,\"y\":40}"));
        assertRect(rect, 320, 500, 0, 40);

        rect.updateFromJSObject(null);
        assertRect(rect, 320, 500, 0, 40);
    }

    private static void assertRect(BoundingRect rect, int width, int height, int x, int y) {
        assertEquals(Integer.valueOf(width), rect.width);
        assertEquals(Integer.valueOf(height), rect.height);
        assertEquals(Integer.valueOf(x), rect.x);
        assertEquals(Integer.valueOf(y), rect.y);
    }
}
