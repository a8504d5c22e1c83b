/*
 * Shows an article image in an ImageView and caches it on disk, so later tasks for the same site
 * and article reuse the file instead of downloading. The background step checks the url's
 * extension, gets the cache path from AppUtils.getCachedFilePath, and downloads only when that
 * file is missing. The UI step then decodes the cache file. cacheFile carries state from the
 * background step to the UI step, and stays null when the url is skipped.
 */
package de.zensania.wwclient.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import de.zensania.wwclient.AppConstants;
import de.zensania.wwclient.network.BitmapDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Loads an image into a file cache keyed by prefix, site id and artId, then shows it from that
 * file.
 */
public class CachedImageTask extends AsyncTask< Void, Void, Void > {

    /**
     * Set only while downloading; showResult decodes the file again rather than using this field.
     */
    private Bitmap bitmap = null;
    private String url = null;
    private long artId = 0L;
    private long siteId = 0L;
    private ImageView imageView = null;
    private BitmapDownloader downloader = new BitmapDownloader();
    private File cacheFile = null;

    public CachedImageTask(ImageView imageView, String url, long artId, long siteId) {
        this.imageView = imageView;
        this.url = url;
        this.artId = artId;
        this.siteId = siteId;
    }

    protected Void download(Void... params) {
        // An empty url or a zero artId or siteId skips all work, so nothing is shown.
        if(url.length() != 0 && artId != 0 && siteId != 0) {
            String cachedFilePath = null;
            // The text after the last dot, lower-cased, both filters image types and becomes the
            // cache file's extension, although the bytes written are always PNG.
            String dotExtension = url.substring(url.lastIndexOf(".")+1).toLowerCase();
            if(Arrays.asList(AppConstants.ImageTypes.imageExtensions).contains(dotExtension)) {
                cachedFilePath = AppUtils.getCachedFilePath("WWC_ART_", siteId, artId, dotExtension);
                cacheFile = new File(cachedFilePath);
                // An existing cache file is reused without any network access, so the old image
                // stays until the file is removed.
                if(!cacheFile.exists()) {
                    bitmap = downloader.download(url);
                    if(bitmap != null) {
                        FileOutputStream out;
                        try {
                            // Written to a file of its own and then renamed, so that a task for the
                            // same post never shows a half-written cache file.
                            File part = File.createTempFile("WWC_ART_", null, cacheFile.getParentFile());
                            out = new FileOutputStream(part);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                            part.renameTo(cacheFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    protected void showResult(Void result) {
        super.onPostExecute(result);
        // The view is shown only when the file exists and decodes; otherwise its visibility is
        // left unchanged.
        if(cacheFile != null && cacheFile.exists() && imageView != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if(bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return download(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        showResult(aVoid);
    }

}
