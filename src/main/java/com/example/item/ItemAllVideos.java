/*
 * Read-only holder of one category's id, name and image address, which ItemAdapter shows as a
 * row's text and picture.
 */
package com.example.item;

/**
 * A category as read from cats.json.
 */
public class ItemAllVideos {
    private int categoryId;
    private String categoryName;
    private String categoryImageurl;

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryImageurl() {
        return categoryImageurl;
    }
}
