/*
 * Serializable, read-only holder of one album group. It has no setters, so its fields come only
 * from deserialization, and getFileNames returns the stored array itself.
 */
package com.midevo.ieileen.app.gallery.object;

import java.io.Serializable;

/**
 * One album group as read by Gson from gallery/photo/config.js:
 * {"photoCount":1|2|4,"fileNames":["a.jpg",...],"width":W,"height":H}.
 */
public class PhotoGroup implements Serializable {

    private int photoCount;
    private String[] fileNames;
    private int width;
    private int height;

    public int getPhotoCount() {
        return photoCount;
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
