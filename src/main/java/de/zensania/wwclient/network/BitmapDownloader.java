/*
 * Picks between a network download and a file decode by the address's scheme, and returns the
 * decoded bitmap or null.
 */
package de.zensania.wwclient.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Loads a bitmap from an http(s) URL or, for anything else, from a local file path.
 */
public class BitmapDownloader {

    /**
     * Returns null when nothing could be loaded or decoded.
     */
    public Bitmap download(String url) {
        // Any address without an http or https prefix, a relative path included, is decoded as a
        // file; the url must not be null.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapFactory.decodeFile(url);
        }
        URLConnection connection = new HttpRequest().open(url, 3000);
        if (connection == null) {
            return null;
        }
        try (InputStream input = connection.getInputStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            return null;
        }
    }
}
