/*
 * Downloads an image from a url into a target file on a background thread, then decodes that file
 * on the UI thread and passes the bitmap to a listener. execute takes the url and then the target
 * path. The listener and the two flags are read during the run, so setting them before execute
 * makes them apply to that run. The target file acts as a cache: when it already exists nothing is
 * downloaded, but the listener still gets the decoded file.
 */
package de.zensania.wwclient.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import de.zensania.wwclient.AppConstants;
import de.zensania.wwclient.network.BitmapDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BitmapDownloadTask extends AsyncTask<String, Void, Void > {

    private String url = null;
    private String path = null;
    private boolean checkExtension = true;
    private Bitmap bitmap = null;
    private BitmapListener listener = null;
    private boolean deleteAfter = false;

    public interface BitmapListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    protected Void download(String... args) {
        this.url = args[0];
        this.path = args[1];
        if(checkExtension) {
            String dotExtension = this.url.substring(this.url.lastIndexOf(".")+1).toLowerCase();
            if(!Arrays.asList(AppConstants.ImageTypes.imageExtensions).contains(dotExtension)) {
                return null;
            }
        }

        File sourceFile = new File(this.url);
        File targetFile = new File(this.path);

        if(!targetFile.exists()) {
            bitmap = new BitmapDownloader().download(this.url);
            if (bitmap != null) {
                FileOutputStream out;
                try {
                    out = new FileOutputStream(targetFile);
                    // Stored as PNG whatever the url's extension was.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
            // With deleteAfter set, a local file at the url's path is removed after a download
            // attempt. This runs only when the target did not already exist.
            if (deleteAfter && sourceFile.exists())
                sourceFile.delete();
        }
        return null;
    }

    public void setListener(BitmapListener listener) {
        this.listener = listener;
    }

    protected void deliverResult(Void result) {
        super.onPostExecute(result);
        // The listener is called only when the target file exists. decodeFile can still give it
        // null if the file does not decode.
        File targetFile = new File(path);
        if(listener != null && targetFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
            listener.onBitmapLoaded(bitmap);
        }
    }

    public void setCheckExtension(boolean checkExtension) {
        this.checkExtension = checkExtension;
    }

    public void setDeleteAfter(boolean deleteAfter) {
        this.deleteAfter = deleteAfter;
    }

    @Override
    protected Void doInBackground(String... params) {
        return download(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }
}
