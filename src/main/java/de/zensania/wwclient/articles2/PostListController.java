/*
 * Coordinates the post list screen: creates the list fragment, runs a CursorLoader over the
 * ART_SIT provider path and owns the presenter that syncs posts. View events arrive through the
 * Listener methods and go to the presenter, with network work moved off the UI thread. Presenter
 * results come back through the Callback methods. siteId 0 means the list over all sites, a
 * positive id one site's list. showFragment must run before the loader and presenter callbacks, as
 * they use view.
 */
package de.zensania.wwclient.articles2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import de.zensania.wwclient.R;
import de.zensania.wwclient.article.ArticleView;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.editors.artlisteditor.ArtListEditorPresenter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PostListController implements  LoaderManager.LoaderCallbacks<Cursor>, PostListPresenter.Callback, PostListView.Listener
{
    private android.support.v7.app.AppCompatActivity   activity = null;
    private PostListView    view = null;
    private PostListPresenter presenter = null;
    private long            siteId = 0;
    private int             loaderId = 2;
    private ArticleListAdapter adapter = null;
    private ScheduledExecutorService scheduler = null;
    private Site selectedSite = null;

    public PostListController(Activity activity)
    {
        this.activity = (android.support.v7.app.AppCompatActivity)activity;
    }

    public PostListController(Activity activity, long siteId)
    {
        this.activity = (android.support.v7.app.AppCompatActivity)activity;
        this.siteId = siteId;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        Loader loader = null;
        Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, "ART_SIT");
        String selection = null;
        String[] selectionArgs = null;
        // A positive siteId shows that site's posts with status publish; otherwise posts of sites
        // with SITAKTIV 1 are shown, sorted newest ARTONLINE_NEUDAT first.
        if (siteId > 0)
        {
            selection = " ARTSITID = ?  and ARTSTATUS = ? ";
            selectionArgs = new String[] {String.valueOf(siteId), "publish"};
        }
        else
        {
            selection = "SITAKTIV = ? ";
            selectionArgs = new String[] {"1"};
        }

        loader = new android.support.v4.content.CursorLoader(activity, uri, null, selection, selectionArgs, "ART.ARTONLINE_NEUDAT DESC ");
        return loader;
    }


    @Override
    public void onDataChanged()
    {
        view.notifyDataChanged();
    }


    public void showFragment(int contentContainerId)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (view == null)
            view = new UserArticlesFragment();

        if (view != null)
        {
            view.setListener(this);
            // The all-sites list starts non-editable; a single-site list waits for onSiteSelected
            // to decide.
            if(siteId == 0)
            {
                view.setEditable(false);
                view.setShowProgress(false);
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(contentContainerId,  view.getFragment());
            transaction.commit();
            // restartLoader drops any earlier result, so the list queries afresh under the same
            // loaderId.
            activity.getSupportLoaderManager().restartLoader(loaderId, null, this);
        }

        if(presenter == null)
        {
            presenter = new PostSyncPresenter(activity, siteId);
            presenter.setCallback(this);
        }
    }

    @Override
    public void onPostSelected(long articleId)
    {
        if (articleId != 0)
        {
            Intent intent = new Intent(activity, ArticleView.class);
            intent.putExtra("_ID", articleId);
            activity.startActivity(intent);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's cursor, as the loader is about to close it.
        adapter.swapCursor(null);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The first finished load creates the adapter and hands it to the view; later loads only
        // swap in the new cursor, and swapCursor leaves closing the old one to the loader.
        if (adapter != null)
        {
            adapter.swapCursor(data);
        }
        else
        {
            adapter = new ArticleListAdapter(activity, data, false);
            view.setAdapter(adapter);
        }
    }


    @Override
    public void onSiteSelected(Site site)
    {
        selectedSite = site;
        if(view != null)
        {
            // containsKey comes first because get returns null for a missing key and unboxing it
            // to boolean would throw. Editing needs edit_posts true; a null site, as sent for the
            // all-sites list, is non-editable.
            if(selectedSite != null && selectedSite.permissions.containsKey("edit_posts") && selectedSite.permissions.get("edit_posts"))
            {
                view.setEditable(true);
                view.setShowProgress(false);
            }
            else
            {
                view.setEditable(false);
                view.setShowProgress(false);
            }
            view.showList();
        }
    }

    @Override
    public void onLoadingChanged(boolean loading)
    {
        view.setLoading(loading);
    }


    @Override
    public void onResume()
    {
        if(view != null)
        {
            String allPostsTitle = activity.getResources().getString(R.string.drawer_nav_posts_all);
            // A single-site list uses the presenter's site title; the all-sites list, or a call
            // before any presenter exists, uses the drawer string.
            String postsTitle = (presenter != null) && (siteId != 0) ? presenter.getSiteTitle(siteId) : allPostsTitle;
            view.setTitle(postsTitle);
        }

        // refresh the posts every five minutes
        scheduler = Executors.newScheduledThreadPool(5);
        // scheduleWithFixedDelay runs the first refresh at once and each next one 300000 ms after
        // the previous run ends, so runs never overlap; they run on a pool thread, not the UI
        // thread.
        scheduler.scheduleWithFixedDelay(new Runnable()
        {
            public void run()
            {
                if (presenter != null)
                    presenter.refresh();
            }
        }, 0, 300000, TimeUnit.MILLISECONDS);
    }


    @Override
    public void onPause()
    {
        // Restarting the loader re-queries the list, which also shows rows the presenter wrote
        // directly to the database without a change notification.
        activity.getSupportLoaderManager().restartLoader(loaderId, null, this);
        if (presenter != null)
            presenter.setLoading(false);
    }

    @Override
    public void onLoadNewer()
    {
        // The presenter fetches over the network and writes the database, so the call runs on a
        // new thread instead of the UI thread; onReload does the same.
        Runnable run = new Runnable() {
            public void run() {
                if (presenter != null)
                    presenter.loadNewer();
            }
        };

        Thread thread = new Thread(run);
        thread.start();
    }

    @Override
    public void onReload()
    {
        Runnable run = new Runnable() {
            public void run() {
                if (presenter != null)
                    presenter.reload();
            }
        };

        Thread thread = new Thread(run);
        thread.start();
    }

    @Override
    public void onEditRequested()
    {
        if (selectedSite != null)
        {
            // Only a stored site with a positive id can be edited; its id goes to the editor under
            // BaseColumns._ID.
            if (selectedSite.id > 0)
            {
                Intent intent = new Intent(activity, ArtListEditorPresenter.class);
                intent.putExtra(BaseColumns._ID, selectedSite.id);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void onStop()
    {
        // shutdown lets a running refresh finish but starts no further runs; onResume creates a
        // new scheduler.
        if (scheduler != null)
            scheduler.shutdown();
    }

}
