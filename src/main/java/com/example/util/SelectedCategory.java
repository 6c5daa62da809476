/*
 * Static fields shared across the app. A value stays until the next write and is lost with the
 * process.
 */
package com.example.util;

/**
 * The category chosen in CatsFragment, read by CatsList.
 */
public class SelectedCategory {
    public static int categoryId;
    public static String categoryName;
}
