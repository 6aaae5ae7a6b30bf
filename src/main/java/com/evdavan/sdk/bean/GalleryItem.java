/*
 * Marks one slot of the picture strip as either a picked photo or the add tile.
 */
package com.evdavan.sdk.bean;

/**
 * An item of the picture strip: a picked photo (type 0) or the add tile (type 1).
 */
public class GalleryItem {

    /**
     * Starts at 0, so a new item is a photo unless it is set to 1.
     */
    private int type = 0;
    /**
     * Meaningful only for photos.
     */
    private String filePath;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        return "GalleryItem{" + "type=" + type + ", filePath='" + filePath + '\'' + '}';
    }
}
