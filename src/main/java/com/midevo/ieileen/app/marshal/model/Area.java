/*
 * A mutable rectangle with four public float edges; the constructor and setArea both store all
 * four values unchanged, with no ordering check.
 */
package com.midevo.ieileen.app.marshal.model;

/**
 * 选中/批注区域
 */
public class Area {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Area(float left, float top, float right, float bottom) {
        setArea(left, top, right, bottom);
    }

    public void setArea(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

}
