/*
 * Keeps the local ART table in step with the posts of one site or of all active sites. Each public
 * operation (refresh, loadNewer, reload) runs only when state allows, marks its own state and
 * calls init to load the sites. It then fetches through PostFetcher, inserts up to five posts not
 * yet stored, and returns to idle. Posts go either through the ContentResolver or straight into
 * the database. Loading and data changes reach the Callback on the UI thread via runOnUiThread,
 * while the operations run on the calling thread.
 */
package de.zensania.wwclient.articles2;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.zensania.wwclient.R;
import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.network.WpAuthenticator;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.utils.CacheUtils;
import de.zensania.wwclient.utils.CryptoHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class PostSyncPresenter implements PostListPresenter
{
    /**
     * sites keep offset 0, so fetches from them return the newest page; pagingSites holds clones
     * of the same sites whose offset starts at the stored post count and grows as older posts are
     * read.
     */
    private Map<Long, Site> sites = null;
    private Map<Long, Site> pagingSites = null;
    /**
     * Replaced by a new set on each syncPosts run; newerPosts likewise on each fetchNewerPosts
     * run.
     */
    public TreeSet<Post> pendingPosts = null;
    public TreeSet<Post> newerPosts = null;
    private CryptoHelper passwordDecryptor = null;
    private PostFetcher postFetcher = null;
    private Callback viewCallback = null;
    private Activity activity = null;
    private long siteId = 0;
    /**
     * Reported through onLoadingChanged at the end of a sync or fetch; the controller clears it in
     * onPause.
     */
    private boolean loading = false;

    private final int stateNone = 0;
    private final int stateIdle = 1;
    private final int stateReload = 2;
    private final int stateFetchNewer = 3;
    private final int stateRefresh = 4;
    private final int stateUpdate = 5;
    /**
     * Starts idle. refresh and loadNewer run only from idle, reload also from refresh; each sets
     * its own state while running and ends in idle, and a call arriving in any other state does
     * nothing.
     */
    private int state = stateIdle;


    public PostSyncPresenter(Activity activity, long siteId)
    {
        this.activity = activity;
        this.siteId = siteId;
    }


    /*------------------------------------------------------------------------------------*/
    /*  use ContentResolver to update the UserInterface if there is a new insertion       */
    /*------------------------------------------------------------------------------------*/
    private void insertPostViaResolver(Post post)
    {
        // Only fields that are set are written, so absent columns keep the table's defaults.
        // post.title must be non-null, as its length is read.
        ContentValues values = new ContentValues();

        if (post.siteId > 0)
            values.put("ARTSITID", post.siteId);

        if (post.title.length() > 0)
            values.put("ARTTITLE", post.title);

        if (post.content != null)
            values.put("ARTTEXT", post.content);

        if (post.postId > 0)
            values.put("ARTONLINE_ID", post.postId);

        if (post.thumbnailUrl != null)
            values.put("ARTIMAGE_THUMBNAIL", post.thumbnailUrl);

        if (post.fullImageUrl != null)
            values.put("ARTIMAGE_FULL", post.fullImageUrl);

        if (post.authorId != 0)
            values.put("ARTAUTHOR_ID", post.authorId);

        if (post.authorName != null)
            values.put("ARTAUTHOR_NAME", post.authorName);

        if (post.authorLogin != null)
            values.put("ARTAUTHOR_LOGIN", post.authorLogin);

        if (post.status != null)
            values.put("ARTSTATUS", post.status);

        // The four timestamps are added only when at least one field was written; ARTAENDAT and
        // ARTNEUDAT take the local time in seconds, like the seconds-based ARTONLINE_NEUDAT the
        // adapter multiplies by 1000.
        if (values.size() > 0)
        {
            values.put("ARTONLINE_NEUDAT", post.postDate);
            values.put("ARTONLINE_AENDAT", post.modifiedDate);
            values.put("ARTAENDAT", System.currentTimeMillis()/1000);
            values.put("ARTNEUDAT", System.currentTimeMillis()/1000);
        }

        Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, "ART_SIT");
        // Same URI the controller's CursorLoader queries.
        activity.getContentResolver().insert(uri, values);
    }


    /*------------------------------------------------------------------------------------*/
    /*  delete all posts of given sites                                                   */
    /*------------------------------------------------------------------------------------*/
    private void deleteSitePosts(Map<Long, Site> mapSites)
    {
        SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(activity)).openDatabase();
        for(Map.Entry<Long, Site> entry : mapSites.entrySet())
        {
            // Rows are removed per site by ARTSITID, using each Site's id rather than the map key.
            db.delete("ART", " ARTSITID = ? ", new String[]{String.valueOf(entry.getValue().id)});
        }
        DatabaseManager.getInstance(new DatabaseHelper(activity)).closeDatabase();
    }


    /*------------------------------------------------------------------------------------*/
    /*  count all posts of given site                                                     */
    /*------------------------------------------------------------------------------------*/
    private int countSitePosts(long siteId)
    {
        SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(activity)).openDatabase();
        Cursor cursor = db.query("ART", null, "ARTSITID=? ", new String[]{String.valueOf(siteId)}, null, null, null);
        // The count becomes the site's paging offset: with 12 stored posts the next older fetch
        // asks from offset 12.
        int numRows = cursor.getCount();
        cursor.close();
        DatabaseManager.getInstance(new DatabaseHelper(activity)).closeDatabase();
        return numRows;
    }

    /*------------------------------------------------------------------------------------*/
    /*  use DatabaseManager to do the insertion directly instead                          */
    /*------------------------------------------------------------------------------------*/
    private void insertPostDirect(Post post)
    {
        // Builds the same values as insertPostViaResolver but writes to ART directly, so no
        // content change is signalled and the list updates only when the loader is restarted, as
        // the controller does in onPause.
        ContentValues values = new ContentValues();

        if (post.siteId > 0)
            values.put("ARTSITID", post.siteId);

        if (post.title.length() > 0)
            values.put("ARTTITLE", post.title);

        if (post.content != null)
            values.put("ARTTEXT", post.content);

        if (post.postId > 0)
            values.put("ARTONLINE_ID", post.postId);

        if (post.thumbnailUrl != null)
            values.put("ARTIMAGE_THUMBNAIL", post.thumbnailUrl);

        if (post.fullImageUrl != null)
            values.put("ARTIMAGE_FULL", post.fullImageUrl);

        if (post.authorId != 0)
            values.put("ARTAUTHOR_ID", post.authorId);

        if (post.authorName != null)
            values.put("ARTAUTHOR_NAME", post.authorName);

        if (post.authorLogin != null)
            values.put("ARTAUTHOR_LOGIN", post.authorLogin);

        if (post.status != null)
            values.put("ARTSTATUS", post.status);

        if (values.size() > 0)
        {
            values.put("ARTONLINE_NEUDAT", post.postDate);
            values.put("ARTONLINE_AENDAT", post.modifiedDate);
            values.put("ARTAENDAT", System.currentTimeMillis()/1000);
            values.put("ARTNEUDAT", System.currentTimeMillis()/1000);
        }

        SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(activity)).openDatabase();
        db.insert("ART", null, values);
        DatabaseManager.getInstance(new DatabaseHelper(activity)).closeDatabase();
    }


    /*------------------------------------------------------------------------------------*/
    /*  fetch the next posts by using the paging offset of each site                      */
    /*------------------------------------------------------------------------------------*/
    private void fetchNewerPosts()
    {
        // The set is sorted by Post's ordering, so the five posts handled below are the first five
        // of that order across all sites.
        newerPosts = new TreeSet<>();
        postFetcher.collectPendingPosts(pagingSites, newerPosts);
        Iterator<Post> sortedPosts = newerPosts.iterator();
        int i = 0;
        while (sortedPosts.hasNext() && (i < 5))
        {
            Post post = sortedPosts.next();
            if (isNewPost(post.postId, post.siteId))
            {
                insertPostViaResolver(post);
            }

            // Every examined post advances its own site's offset, stored or not, so the next call
            // asks each site for the posts after those seen. Example: if the first five are three
            // from site A and two from site B, A's offset grows by 3 and B's by 2; posts past the
            // first five move no offset.
            Site site = pagingSites.get(post.siteId);
            site.offset++;
            i++;
        }
        // Cleared before the post to the UI thread so the Runnable reports false.
        loading = false;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                viewCallback.onLoadingChanged(loading);
                viewCallback.onDataChanged();
            }
        });
    }


    /*------------------------------------------------------------------------------------*/
    /*  initial population of database or insertion of new posts.                         */
    /*  insertions through the resolver inform the ui via the cursor loader.              */
    /*------------------------------------------------------------------------------------*/
    private void syncPosts()
    {
        pendingPosts = new TreeSet<>();
        // sites carry offset 0, so this fetch covers each unfinished site's newest five posts.
        postFetcher.collectAllPosts(sites, pendingPosts);

        // On reload, stored posts and cache files are removed after the fetch, so the list empties
        // even when nothing came back, and every fetched post is then inserted as new.
        if (state == stateReload)
        {
            deleteSitePosts(sites);
            resetCache();
        }

        Iterator<Post> sortedPosts = pendingPosts.iterator();
        int j = 0;
        // At most five posts are examined in all, stored ones included.
        while (sortedPosts.hasNext() && (j < 5))
        {
            Post post = sortedPosts.next();
            if (isNewPost(post.postId, post.siteId))
            {
                // Refresh and update write directly, without a change notification, and set
                // loading only when the first examined post, with j 0, is new; stored posts leave
                // loading as it was. Other states insert through the resolver and clear loading.
                if ((state == stateUpdate) || (state == stateRefresh))
                {
                    insertPostDirect(post);
                    if (j == 0)
                        loading = true;
                }
                else
                {
                    insertPostViaResolver(post);
                    loading = false;
                }
            }
            j++;
        }

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                viewCallback.onLoadingChanged(loading);
            }
        });
    }


    /*------------------------------------------------------------------------------------*/
    /*  load information about active sites                                               */
    /*------------------------------------------------------------------------------------*/
    private void loadSites()
    {
        SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(activity)).openDatabase();
        Cursor cursor = null;
        // A positive siteId loads only that site, whatever its SITAKTIV; otherwise all sites with
        // SITAKTIV 1 are loaded.
        if (siteId > 0)
            cursor = db.query("SIT", null, BaseColumns._ID + "=? ", new String[]{String.valueOf(siteId)}, null, null, "SITAKTIV DESC ");
        else
            cursor = db.query("SIT", null, "SITAKTIV=? ", new String[]{"1"}, null, null, "SITAKTIV DESC ");

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Site site = new Site();
            site.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            site.url = cursor.getString(cursor.getColumnIndex("SITURL"));
            site.title = cursor.getString(cursor.getColumnIndex("SITTITLE"));
            site.login = cursor.getString(cursor.getColumnIndex("SITLOGIN"));
            site.password = cursor.getString(cursor.getColumnIndex("SITPASSWORD"));
            // Passwords are decrypted once here, so Site objects hold the decrypted value that
            // connectSite uses for login.
            site.password = passwordDecryptor.decrypt(site.password);
            // The clone shares the posts set and permissions map with its original, as
            // Object.clone copies references; only offset is set apart.
            Site offsetSite = (Site) site.clone();
            offsetSite.offset = countSitePosts(offsetSite.id);
            sites.put(site.id, site);
            pagingSites.put(offsetSite.id, offsetSite);
            cursor.moveToNext();
        }
        cursor.close();
        DatabaseManager.getInstance(new DatabaseHelper(activity)).closeDatabase();
    }


    /*------------------------------------------------------------------------------------*/
    /*  update internal list of all paging offsets                                        */
    /*------------------------------------------------------------------------------------*/
    private void refreshPostCounts()
    {
        for(Map.Entry<Long, Site> entry : pagingSites.entrySet())
        {
            Site site = entry.getValue();
            site.offset = countSitePosts(site.id);
        }
    }


    /*------------------------------------------------------------------------------------*/
    /*  clear cache                                                                       */
    /*------------------------------------------------------------------------------------*/
    private void resetCache()
    {
        CacheUtils.deleteFiles(CacheUtils.getCacheDir());
    }


    /*------------------------------------------------------------------------------------*/
    /*  probe whether the given post is already in our database                           */
    /*------------------------------------------------------------------------------------*/
    public boolean isNewPost(int postId, long siteId)
    {
        // A post is new when no ART row has both this online id and this site id; the same online
        // id under another site counts as a different post.
        String[] projections = {BaseColumns._ID};
        String[] selectionArgs = {String.valueOf(postId), String.valueOf(siteId)};
        String   selection = "ARTONLINE_ID=? AND ARTSITID=? ";
        SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(activity)).openDatabase();
        Cursor cursor = db.query("ART", projections, selection, selectionArgs, null, null, null);
        boolean isNewPost = true;
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            isNewPost = false;
            cursor.moveToNext();
        }
        cursor.close();
        DatabaseManager.getInstance(new DatabaseHelper(activity)).closeDatabase();
        return isNewPost;
    }








    @Override
    public String getSiteTitle(long siteId)
    {
        // Title order: SITTITLE if set, else SITURL, else the all-posts string, which also covers
        // an unknown siteId.
        String allPostsTitle = activity.getResources().getString(R.string.drawer_nav_posts_all);
        String siteUrl = "";
        String siteTitle = "";

        SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(activity)).openDatabase();
        Cursor cursor = db.query("SIT", null, BaseColumns._ID + "=? ", new String[]{String.valueOf(siteId)}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            siteUrl = cursor.getString(cursor.getColumnIndex("SITURL"));
            siteTitle = cursor.getString(cursor.getColumnIndex("SITTITLE"));
            cursor.moveToNext();
        }
        cursor.close();
        DatabaseManager.getInstance(new DatabaseHelper(activity)).closeDatabase();
        String fallbackTitle = AppUtils.isNullOrEmpty(siteUrl) ? allPostsTitle : siteUrl;
        String title = AppUtils.isNullOrEmpty(siteTitle) ? fallbackTitle : siteTitle;
        return title;
    }


    @Override
    public void refresh()
    {
        switch (state) {
            case stateIdle:
                state = stateRefresh;
                init();
                syncPosts();
                // After syncing, the selected site is logged in when it has credentials and
                // reported to the controller, which sets editing from its permissions.
                connectSite();
                state = stateIdle;
                break;
        }
    }


    @Override
    public void setCallback(PostListPresenter.Callback cb)
    {
        this.viewCallback = cb;
    }


    @Override
    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }


    @Override
    public void loadNewer()
    {
        switch(state) {
            case stateIdle:
                state = stateFetchNewer;
                init();
                fetchNewerPosts();
                state = stateIdle;
                break;
        }
    }

    @Override
    public void reload()
    {
        switch(state) {
            case stateIdle:
            // Accepted also while state reads refresh, so a reload can start while a scheduled
            // refresh is marked as running.
            case stateRefresh:
                state = stateReload;
                init();
                syncPosts();
                // Offsets are recounted after the reload's inserts so paging continues from the
                // new row count; five re-inserted posts give offset 5.
                refreshPostCounts();
                state = stateIdle;
                break;
        }
    }

    /**
     * Creates helpers and loads sites on first use only; once both maps exist later calls reuse
     * them, so the site list is read once per presenter.
     */
    public void init()
    {
        if(postFetcher == null)
            postFetcher = new PostFetcher();

        if(passwordDecryptor == null)
            passwordDecryptor = new CryptoHelper();

        boolean load = false;
        if (sites == null)
        {
            sites = new HashMap<Long, Site>();
            load = true;
        }

        if (pagingSites == null)
        {
            pagingSites = new HashMap<Long, Site>();
            load = true;
        }

        if (load)
            loadSites();
    }


    public void connectSite()
    {
        Site selectedSite = null;
        // Only a single-site list selects a site, and only one that was loaded; otherwise null is
        // reported.
        if (siteId > 0)
        {
            if(sites.containsKey(siteId))
            {
                Site site = sites.get(siteId);
                selectedSite = site;
                // Login is tried only when URL, login and password are all non-empty.
                if (!(AppUtils.isNullOrEmpty(site.url) || AppUtils.isNullOrEmpty(site.login) || AppUtils.isNullOrEmpty(site.password)))
                {
                    new WpAuthenticator().ensureLogin(site);
                }

            }
        }

        if(viewCallback != null)
            viewCallback.onSiteSelected(selectedSite);
    }
}
