/*
 * Binds rows of an article cursor to list items inflated from articlesview_element. For each row
 * it tags the view with the article's ARTID in a ParamMap and runs a separate SIT query to show
 * the site URL. It then fills title, shortened text, author and date, and starts a CachedImageTask
 * on a thread pool to load the thumbnail. The cursor must expose ARTID, ARTSITID, ARTTITLE,
 * ARTTEXT, ARTAUTHOR_NAME, ARTONLINE_NEUDAT, ARTIMAGE_THUMBNAIL and ARTONLINE_ID.
 */
package de.zensania.wwclient.articles2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.utils.CachedImageTask;
import de.zensania.wwclient.utils.ParamMap;

public class ArticleListAdapter extends android.support.v4.widget.CursorAdapter
{
    /**
     * Kept from the constructor for the database helper in getSiteUrl and for date formatting in
     * bindView.
     */
    private Context m_Context = null;

    public ArticleListAdapter(Context context, Cursor c, boolean autoRequery)
    {
        // The controller creates this adapter with autoRequery false and later hands it new
        // cursors through swapCursor.
        super(context, c, autoRequery);
        m_Context = context;
    }

    /*------------------------------------------------------------------------------------*/
    /*	fetch site_url from database                                                      */
    /*------------------------------------------------------------------------------------*/
    private String getSiteUrl(String siteId)
    {
        // Stays empty when no SIT row has this _id, so the source view then shows an empty string.
        String       siteUrl = "";
        // Runs once per bindView call, so every bound row costs one open, query and close; each
        // openDatabase here is paired with the closeDatabase below.
        SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(m_Context)).openDatabase();
        Cursor cursor = db.query("SIT", null, "_id =? ", new String[]{siteId}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            siteUrl = cursor.getString(cursor.getColumnIndex("SITURL"));
            cursor.moveToNext();
        }
        cursor.close();
        DatabaseManager.getInstance(new DatabaseHelper(m_Context)).closeDatabase();
        return siteUrl;
    }

    /*------------------------------------------------------------------------------------*/
    /*	a new view is needed - inflate articlesview_element.xml for this view             */
    /*------------------------------------------------------------------------------------*/
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // attachToRoot is false because the list attaches the row itself; bindView fills it
        // afterwards.
        View v = LayoutInflater.from(context).inflate(R.layout.articlesview_element, parent, false);
        return v;
    }


    /*------------------------------------------------------------------------------------*/
    /*	fill a view with data from cursor                                                 */
    /*------------------------------------------------------------------------------------*/
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        long artid = cursor.getLong(cursor.getColumnIndex("ARTID"));
        ParamMap map = new ParamMap();
        map.values.put("ARTID", artid);
        // The tag lets code that holds only the row view recover the article id.
        view.setTag(map);

        TextView  textTitle  = (TextView) view.findViewById(R.id.articlesview_element_title);
        TextView  textText   = (TextView) view.findViewById(R.id.articlesview_element_text);
        TextView  textSource = (TextView) view.findViewById(R.id.articlesview_element_source);
        ImageView imageFeaturedImage  = (ImageView) view.findViewById(R.id.articlesview_element_featured_image);
        TextView  textAuthor = (TextView) view.findViewById(R.id.articlesview_element_author_name);
        TextView  textDate   = (TextView) view.findViewById(R.id.articlesview_element_datetime);

        // ARTSITID is read as a string here for the query argument and again as a long below for
        // the image task.
        String siteId = cursor.getString(cursor.getColumnIndex("ARTSITID"));
        String siteUrl = getSiteUrl(siteId);
        textSource.setText(siteUrl);

        /*---------------------------------------------------------------------------*/
        /*  show title if there is any                                               */
        /*---------------------------------------------------------------------------*/
        String postTitle = cursor.getString(cursor.getColumnIndex("ARTTITLE"));
        textTitle.setText(postTitle);
        // A null or whitespace-only title hides the view with GONE, so the row takes no space for
        // it.
        if ((postTitle != null) && (postTitle.trim().length() > 0)) {
            textTitle.setVisibility(View.VISIBLE);
        } else {
            textTitle.setVisibility(View.GONE);
        }

        /*---------------------------------------------------------------------------*/
        /*  show content and cut it if too long                                      */
        /*---------------------------------------------------------------------------*/
        String postContent = cursor.getString(cursor.getColumnIndex("ARTTEXT"));
        // postContent must be non-null since trim is called on it. Example: 250 characters of
        // content become the first 200 plus "...", 203 in all; 200 or fewer are shown whole.
        if (postContent.trim().length() > 0)
        {
            textText.setVisibility(View.VISIBLE);
            if(postContent.length() > 200)
                postContent = postContent.substring(0, 200) + "...";
        }
        textText.setText(postContent);

        /*---------------------------------------------------------------------------*/
        /*  show author and date                                                     */
        /*---------------------------------------------------------------------------*/
        String authorName = cursor.getString(cursor.getColumnIndex("ARTAUTHOR_NAME"));
        // Without an author name the view is emptied, so a reused row shows no earlier author.
        if (!AppUtils.isNullOrEmpty(authorName))
            textAuthor.setText(authorName);
        else
            textAuthor.setText("");

        long postDate = cursor.getLong(cursor.getColumnIndex("ARTONLINE_NEUDAT"));
        // ARTONLINE_NEUDAT holds seconds and formatDateTime takes milliseconds, hence the factor
        // 1000: 1500000000 becomes 1500000000000. Only positive values are written to the date
        // view, as numeric date plus time of day in the device locale.
        if (postDate > 0)
        {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME;
            textDate.setText(DateUtils.formatDateTime(m_Context, postDate * 1000, flags));
        }


        /*---------------------------------------------------------------------------*/
        /*  show featured image and execute download if needed                       */
        /*---------------------------------------------------------------------------*/
        String imageUrl = cursor.getString(cursor.getColumnIndex("ARTIMAGE_THUMBNAIL"));
        long articleId = cursor.getLong(cursor.getColumnIndex("ARTONLINE_ID"));
        long numericSiteId = cursor.getLong(cursor.getColumnIndex("ARTSITID"));
        // imageUrl must be non-null; an empty URL hides the image view instead of starting a
        // download.
        if (imageUrl.length() > 0)
        {
            CachedImageTask task = new CachedImageTask(imageFeaturedImage, imageUrl, articleId, numericSiteId);
            // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
            // executor lets several row images load in parallel; older versions use execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();
        }
        else
        {
            imageFeaturedImage.setVisibility(View.GONE);
        }
    }
}
