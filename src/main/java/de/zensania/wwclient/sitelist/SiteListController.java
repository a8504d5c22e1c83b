/*
 * Coordinates the public site list screen. It creates and shows the SiteListFragment, runs a
 * CursorLoader over the saved-entries table sorted by SAVUPDDAT descending, and owns the
 * SiteFetcher that fills that table page by page. start clears the table, restarts the loader,
 * creates the fetcher on first use, registers the fragment as its observer and fetches the first
 * page. The first finished load creates the adapter; later loads only swap its cursor. Add and
 * remove clicks from rows write to or delete from the site store and then restart the loader so
 * the rows are bound again.
 */
package de.zensania.wwclient.sitelist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.zensania.wwclient.R;
import de.zensania.wwclient.contracts.Marker;
import de.zensania.wwclient.contracts.Presenter;
import de.zensania.wwclient.contracts.ValueProvider;
import de.zensania.wwclient.contracts.ViewProvider;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.dao.SavedDao;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.model.SavedEntry;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.network.UrlUtils;

public class SiteListController implements LoaderManager.LoaderCallbacks<Cursor>, Presenter {

    private AppCompatActivity activity;
    /**
     * The same loader id is used by start and restartLoader, so each restart replaces the single
     * list query.
     */
    private int loaderId = 1;
    private ViewProvider view = null;
    private SiteListFragment fragment = null;
    private Marker source = null;
    private SiteFetcher fetcher = null;
    private FragmentManager fragmentManager = null;
    private SiteListAdapter adapter = null;

    public SiteListController(Activity activity) {
        this.activity = (AppCompatActivity) activity;
    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no projection, selection or arguments, the loader returns every column and row
        // under the SAV path.
        Uri baseUri = Uri.withAppendedPath(ProviderContract.contentUri, "SAV");
        CursorLoader loader = new CursorLoader(activity
            , baseUri
            , null
            , null
            , null
            ,"SAVUPDDAT DESC ");
        return loader;
    }

    public void restartLoader() {
        activity.getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    public void showFragment(int targetId) {
        // The fragment is created once and reused; showFragment must run before start or a
        // finished load, since both use fragment without a null check.
        if (this.view == null || fragment == null) {
            this.view = new SiteListFragment();
            this.fragment = (SiteListFragment) this.view;
            this.view.setListener(this);
        }
        this.fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(targetId, fragment);
        transaction.commit();
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * The first result creates the adapter and hands it to the fragment, which needs its view
     * already created; later results only swap the cursor.
     */
    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            adapter.swapCursor(data);
        } else {
            adapter = new SiteListAdapter(activity, data, false);
            adapter.setListener(this);
            fragment.setAdapter(adapter);
        }
    }

    public void addSite(View view) {
        // The tag is the row _id that the adapter's bindView stored as a Long.
        Long tag = (Long) view.getTag();
        long siteId = tag.longValue();
        SavedDao savedDao = new SavedDao();
        SavedEntry entry = savedDao.getSaved(activity, siteId);
        if (entry != null && entry.url != null) {
            ContentValues siteValues = new ContentValues();
            // The URL is normalized here as in the adapter, so after the reload the row shows its
            // remove button.
            siteValues.put("SITURL", UrlUtils.normalizeUrl(entry.url));
            siteValues.put("SITTITLE", entry.title);
            siteValues.put("SITNEUDAT", entry.updateDate);
            SiteStore siteDao = new SiteStore();
            siteDao.save(activity, siteValues);
            // Restarting the loader binds the rows again, which updates their button visibility
            // from the store.
            restartLoader();
        }
    }

    @Override public void handleEvent(ValueProvider event) {
        // do nothing
    }

    /**
     * Clearing the table first makes every downloaded site count as new in saveSites, so the first
     * page reports STATE_UPDATED and the list reloads.
     */
    public void refreshSites() {
        SavedDao savedDao = new SavedDao();
        savedDao.clear(activity);
        if (fetcher != null) {
            fetcher.loadPageAsync(0);
        }
    }

    /**
     * The fragment passes its current item count as offset, so the next page follows the rows
     * already shown.
     */
    public void loadPage(int offset) {
        if (fetcher != null) {
            fetcher.loadPageAsync(offset);
        }
    }

    public void removeSite(View v) {
        Long tag = (Long) v.getTag();
        long savedId = tag.longValue();
        SavedDao savedDao = new SavedDao();
        SavedEntry entry = savedDao.getSaved(activity, savedId);
        final SiteStore siteDao = new SiteStore();
        // The confirmation dialog appears only when a store site is returned for the entry's
        // normalized URL.
        final Site site = entry.url == null ? null : siteDao.findByUrl(activity, UrlUtils.normalizeUrl(entry.url));
        if (site != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.arteditor_alert_delete_title);
            dialogBuilder.setMessage(R.string.arteditor_alert_delete);
            dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The delete uses the store site's own id, not the saved-entry id taken from
                    // the tag.
                    siteDao.delete(activity, site.id);
                    restartLoader();
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.show();
        }
    }

    @Override public void start() {
        SavedDao savedDao = new SavedDao();
        savedDao.clear(activity);
        activity.getSupportLoaderManager().restartLoader(loaderId, null, this);
        // The fetcher is created on the first start and reused by later starts and page loads.
        if (source == null || fetcher == null ) {
            source = new SiteFetcher(activity);
            fetcher = (SiteFetcher) source;
        }
        // java.util.Observable ignores an observer that is already registered, so repeated starts
        // do not send the fragment duplicate notifications.
        fetcher.addObserver(fragment);
        fetcher.loadPageAsync(0);
    }
}
