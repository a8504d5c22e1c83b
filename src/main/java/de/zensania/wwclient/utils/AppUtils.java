/*
 * Static helpers with no shared state: time in seconds, turning a content uri into a file path,
 * naming files in the image cache, building placeholder lists, cleaning string values in JSON
 * arrays, showing a one-button alert, and small string-array conversions. getCachedFilePath builds
 * its name with buildFileName and puts it under CacheUtils' cache directory.
 */
package de.zensania.wwclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Integer division drops the milliseconds, so 1999 ms gives 1 s.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public static String getFilePathFromUri(Activity activity, Uri uri) {
        String path = uri.toString();
        if (uri.toString().startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(uri, null, null, null, null);
                // moveToFirst is false on an empty cursor, so only the first row's image data
                // column is ever read.
                if(cursor != null && cursor.moveToFirst())
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            } catch (Exception e) {
                // fall back to the uri string
            } finally {
                if(cursor != null)
                    cursor.close();
            }
        }
        return path;
    }

    /**
     * Creates the cache directory when it is missing and returns the full path. The file itself is
     * not created here.
     */
    public static String getCachedFilePath(String filePrefix, long siteId, long artId, String extension) {
        String fileName = buildFileName(filePrefix, siteId, artId, extension);
        File dir = CacheUtils.getCacheDir();
        if (!dir.isDirectory())
            dir.mkdirs();
        String path = new File(dir + File.separator + fileName).toString();
        return path;
    }

    /**
     * Example: prefix "WWC_ART_", siteId 3, artId 42 and extension "png" give "WWC_ART_3_42.png".
     */
    public static String buildFileName(String filePrefix, long siteId, long artId, String extension) {
        return filePrefix + siteId + "_" + artId + "." + extension;
    }

    /**
     * Emits one "?" per id, wrapped in deco and joined by commas; the id values are not used.
     * Three ids with deco "'" give "'?','?','?'", and an empty list gives "".
     */
    public static String joinIds(List<Long> ids, String deco) {
        String result = "";
        for(Long id : ids) {
            String placeholder = "";
            if(result.length() > 0) {
                placeholder += ",";
            }
            placeholder += deco;
            placeholder += "?";
            placeholder += deco;
            result += placeholder;
        }
        return result;
    }

    /**
     * Each element is read as a JSONObject, and every one of its values is rewritten as a cleaned
     * string. The objects are changed in place and are also placed in the returned array.
     */
    public static JSONArray sanitizeJsonStrings(JSONArray array) {
        JSONArray sanitized = new JSONArray();
        for(int i = 0; i < array.length(); i++) {
            try {
                JSONObject e = (JSONObject) array.get(i);
                Iterator<String> keys = e.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // URL-decodes the value, so "+" becomes a space, then strips anything between
                    // angle brackets, matching as little as possible. For example, "a%20<b>x</b>"
                    // becomes "a x".
                    String replace = URLDecoder.decode(e.get(key).toString(), "UTF-8").replaceAll("\\<.*?\\>", "");
                    // Carriage returns are dropped and each run of line feeds collapses to one, so
                    // "x\r\n\n\ny" becomes "x\ny".
                    replace = replace.replaceAll("[\r]", "").replaceAll("[\n]+", "\n");
                    e.put(key, replace);
                }
                // Putting at index i rather than appending keeps each entry at its input position;
                // org.json pads with null where an earlier entry was left out.
                sanitized.put(i, e);
            } catch (JSONException e) {
                // entry is left out
            } catch (UnsupportedEncodingException e) {
                // entry is left out
            } catch (IllegalArgumentException e) {
                // a malformed escape: entry is left out
            }
        }
        return sanitized;
    }

    /**
     * A resTitleId of 0 means no title. The single OK button only dismisses the dialog.
     */
    public static void showDialog(Context context, int resTitleId, int resTextId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(resTitleId != 0)
            builder.setTitle(resTitleId);
        builder.setMessage(resTextId);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static boolean isToday(int unixDate) {
        Date d1 = new Date(unixDate * 1000L);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);

        int era1 = cal1.get(Calendar.ERA);
        int year1 = cal1.get(Calendar.YEAR);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);

        Date d2 = new Date();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);

        int era2 = cal2.get(Calendar.ERA);
        int year2 = cal2.get(Calendar.YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        return false;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Keeps list order in decimal form; a null entry becomes "null" because String.valueOf(Object)
     * is the overload chosen.
     */
    public static String[] toStringArray(List<Long> list) {
        List<String> tmp = new ArrayList<>();
        for(Long e : list) {
            tmp.add(String.valueOf(e));
        }
        return tmp.toArray(new String[tmp.size()]);
    }


    /**
     * Example: {" a ", "  ", "b"} gives {"a", "b"}.
     */
    public static String[] trimNonEmpty(String[] input) {
        List<String> result = new ArrayList<>();
        for(int i = 0; i < input.length; i++) {
            String trimmed = input[i].trim();
            if(trimmed.length() > 0)
                result.add(trimmed);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns a new array with src1's entries followed by src2's.
     */
    public static String[] concat(String[] src1, String[] src2) {
        List<String> result = new ArrayList<>();
        for(String entry : src1) {
            result.add(entry);
        }
        for(String entry : src2) {
            result.add(entry);
        }
        return result.toArray(new String[result.size()]);
    }


}
