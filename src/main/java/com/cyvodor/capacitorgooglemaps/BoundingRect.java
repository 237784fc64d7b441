/*
 * Holds a rectangle's size and position, starting as a 500 by 500 box at the origin and updated
 * from a JS object.
 */
package com.cyvodor.capacitorgooglemaps;

import com.getcapacitor.JSObject;

public class BoundingRect {

    public Integer width;
    public Integer height;
    public Integer x;
    public Integer y;

    public BoundingRect() {
        this.width = 500;
        this.height = 500;
        this.x = 0;
        this.y = 0;
    }

    public void updateFromJSObject(JSObject src) {
        if (src == null) {
            return;
        }

        // Only keys that are present are copied, so {x: 10} moves the box but keeps its 500 by 500
        // size.
        if (src.has("width")) {
            this.width = src.getInteger("width");
        }
        if (src.has("height")) {
            this.height = src.getInteger("height");
        }
        if (src.has("x")) {
            this.x = src.getInteger("x");
        }
        if (src.has("y")) {
            this.y = src.getInteger("y");
        }
    }
}
