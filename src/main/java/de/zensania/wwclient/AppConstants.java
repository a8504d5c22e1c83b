/*
 * Holds the lowercase extensions of the image files the client downloads and caches, grouped in
 * one nested holder class.
 */
package de.zensania.wwclient;

/**
 * Constants shared across the client.
 */
public final class AppConstants {

    public static final class ImageTypes {
        /**
         * Lowercase extensions of the image files the client downloads and caches.
         */
        public static final String[] imageExtensions = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    }
}
