package com.midevo.ieileen.app.gallery.object;

import java.io.Serializable;

/**
 * One laid-out glyph: {"c":"字","id":"c123","l":x,"t":y}. l and t are dp in the JSON; ReaderTextView
 * overwrites them with px and sets row at run time.
 */
public class BeautifulChar implements Serializable {

    private String c;
    private String id;
    private float l;
    private float t;
    private int row;

    public String getC() {
        return c;
    }

    public String getId() {
        return id;
    }

    public float getL() {
        return l;
    }

    public void setL(float l) {
        this.l = l;
    }

    public float getT() {
        return t;
    }

    public void setT(float t) {
        this.t = t;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
