/*
 * Serializable holder of a paragraph's lines; the getter returns the stored list itself, so
 * callers share it.
 */
package com.midevo.ieileen.app.gallery.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One pre-typeset paragraph: {"lines":[{"chars":[...],"info":{"paraIndex":n}},...]}.
 */
public class BeautifulParagraph implements Serializable {

    private ArrayList<BeautifulLine> lines;

    public ArrayList<BeautifulLine> getLines() {
        return lines;
    }
}
