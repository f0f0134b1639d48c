/*
 * Holds the illustration pages as ImageInfo entries, each with an image id, the character position
 * it follows in Chinese text and the word position in English text, captions in both languages,
 * and an Img wrapping the file name.
 */
package com.midevo.ieileen.app.marshal.model;

import java.util.List;

/**
 * 插图页 (marshal/image/images.js), ordered by their after id.
 */
public class Images {
    private List<ImageInfo> specialPages;

    public List<ImageInfo> getSpecialPages() {
        return specialPages;
    }

    public static class ImageInfo {
        private int imgId;
        private int after;//中文: 在此字序号之后
        private int afterEn;//英文: 在此词序号之后
        private String text;
        private String enText;
        /**
         * A nested object, so the file name sits one level below the entry.
         */
        private Img img;

        public int getImgId() {
            return imgId;
        }

        public int getAfter() {
            return after;
        }

        public int getAfterEn() {
            return afterEn;
        }

        public String getText() {
            return text;
        }

        public String getEnText() {
            return enText;
        }

        public Img getImg() {
            return img;
        }
    }

    public static class Img {
        private String img_filename;

        public String getImg_filename() {
            return img_filename;
        }
    }

}
