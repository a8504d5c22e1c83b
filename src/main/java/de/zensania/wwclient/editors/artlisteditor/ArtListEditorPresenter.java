/*
 * Shows the articles of one site that belong to the site's logged-in author, filtered by status.
 * onCreate reads the site id from the intent, selects the "all" filter 550 and attaches an
 * ArtListFragment and an ArtListModelImpl, with this activity acting as listener of the first and
 * callback of the second. Each time the fragment resumes, onViewShown opens a loading dialog,
 * restarts the cursor loader and starts a five-minute refresh. onCreateLoader builds the filtered
 * query and onLoadFinished hands the cursor to an ArtListAdapter. Sync and paging run model calls
 * on new threads, and the model reports back through setUser, showRefreshing, showRefreshButton
 * and setLoadingMore.
 */
package de.zensania.wwclient.editors.artlisteditor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import de.zensania.wwclient.R;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.dao.ArticleDao;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.permissions.PermissionChecker;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.editors.arteditor.ArtEditorPresenter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ArtListEditorPresenter extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ArtListModel.ArtListCallback, ArtListView.ArtListViewListener {

    /**
     * Read from the intent's "_id" extra; it stays 0 when the extra is missing, and onCreateLoader
     * then builds no loader.
     */
    private long siteId = 0;
    private ArtListView view = null;
    /**
     * The single loader id used by every restartLoader call.
     */
    private int loaderId = 3;
    private ArtListAdapter adapter = null;
    /**
     * 550 means all statuses, 220 draft, 330 pending and 440 publish, matching the tab values of
     * ArtListFragment; any other value adds no status condition.
     */
    private int postTypeFilter = 0;
    private ArtListModel model = null;
    /**
     * Stays null until the model calls setUser, and article clicks are ignored while it is null.
     */
    private Site user = null;
    private ProgressDialog progressDialog = null;
    private int pendingCount = 0;
    /**
     * The five-minute refresh schedule of the current visit; ended when the next one starts and
     * when the activity is destroyed.
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * Any open dialog is dismissed first, so at most one is ever shown; true then opens a new
     * indeterminate, cancelable dialog.
     */
    private void showLoading(boolean value) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (value) {
            progressDialog = ProgressDialog.show(this, "", getResources().
                    getString(R.string.loading_dialog_text), true, true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle loaderArgs) {
        CursorLoader retVal = null;
        // A site id of 0 or less yields a null loader, so no query runs.
        if (siteId > 0) {
            String con = " ARTSITID = ? ";

            Uri baseUri = Uri.withAppendedPath(ProviderContract.contentUri, "ART");

            String[] params = {String.valueOf(siteId)};

            // Restricts the list to articles whose author login matches the login SiteStore holds
            // for this site.
            con += " and ARTAUTHOR_LOGIN = ? ";
            SiteStore siteStore = new SiteStore();
            params = AppUtils.concat(params, new String[]{siteStore.getLogin(siteId, this)});

            // For filter 330 on site 7 the selection becomes " ARTSITID = ?  and ARTAUTHOR_LOGIN =
            // ?  and ARTSTATUS = ? " with params {"7", login, "pending"}; 550 matches no case, so
            // every status is listed.
            switch (postTypeFilter) {
                case 220:
                    con += " and ARTSTATUS = ? ";
                    params = AppUtils.concat(params, new String[]{"draft"});
                    break;
                case 330:
                    con += " and ARTSTATUS = ? ";
                    params = AppUtils.concat(params, new String[]{"pending"});
                    break;
                case 440:
                    con += " and ARTSTATUS = ? ";
                    params = AppUtils.concat(params, new String[]{"publish"});
                    break;
            }

            // Newest articles first, by the same seconds timestamp the adapter shows.
            String sortOrder = "ARTONLINE_NEUDAT DESC ";

            // A null projection returns every column, which covers all the columns the adapter
            // reads by name.
            retVal = new CursorLoader(this,
                    baseUri,
                    null,
                    con,
                    params,
                    sortOrder);
        }
        return retVal;
    }

    /**
     * The fragment and the model are each created only once. The fragment is re-registered and
     * swapped into the container on every call, and the model gets this activity as its callback.
     */
    public void attachFragment(int containerId) {
        FragmentManager fm = getSupportFragmentManager();
        if (view == null) {
            view = new ArtListFragment();
        }
        if (view != null) {
            view.setListener(this);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(containerId, view.asFragment());
            ft.commit();
        }
        if (model == null) {
            model = new ArtListModelImpl(this);
            model.attachView(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        siteId = intent.getLongExtra("_id", 0);
        // 550 is the value of the "all" tab.
        postTypeFilter = 550;

        attachFragment(android.R.id.content);
    }


    @Override
    protected void onDestroy() {
        // shutdown starts no further refreshes, though a refresh already running may still finish.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onArticleClicked(long articleId) {
        // Clicks with id 0, or before the model has supplied the user, do nothing.
        if (articleId != 0 && user != null) {
            showLoading(true);

            // The article lookup and the permission check run on a new thread. setArtId passes the
            // id into the anonymous thread before start.
            new Thread() {
                private long artId = 0;

                Thread setArtId(long value) {
                    this.artId = value;
                    return this;
                }

                @Override
                public void run() {
                    PermissionChecker checker = new PermissionChecker();
                    ArticleDao dao = new ArticleDao();
                    if (checker.canEdit(user, dao.getArticle(ArtListEditorPresenter.this, artId))) {
                        Intent intent = new Intent(ArtListEditorPresenter.this, ArtEditorPresenter.class);
                        intent.putExtra("ARTID", artId);
                        intent.putExtra("SITID", siteId);
                        // Request code 510 is the one onActivityResult waits for to learn whether
                        // the editor saved.
                        startActivityForResult(intent, 510);
                    }
                    // The check has decided: close the loading dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);
                        }
                    });
                }
            }.setArtId(articleId).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed editor results are ignored.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 510 : {
                    Bundle extras = data.getExtras();
                    if((Boolean) extras.get("SAVED") && model != null) {
                        // The editor returns the online id as an Integer extra; it is widened to
                        // long here.
                        long articleOnlineId = (Integer) extras.get("ARTONLINE_ID");
                        model.markSaved(articleOnlineId, siteId);
                    }

                } break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first cursor creates the adapter and hands it to the view; later cursors only
        // replace the adapter's data.
        if (adapter != null) {
            adapter.swapCursor(data);
        } else {
            adapter = new ArtListAdapter(this, data, false);
            view.setAdapter(adapter);
        }
    }

    @Override
    public void onPostTypeSelected(int itemId) {
        postTypeFilter = itemId;
        // Restarting makes onCreateLoader rebuild the query with the new filter.
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public void onViewShown() {
        showLoading(true);
        getSupportLoaderManager().restartLoader(loaderId, null, this);

        // Refreshes the list every five minutes
        if (scheduler != null) {
            scheduler.shutdown();
        }
        // An initial delay of 0 starts one refresh at once. Fixed delay means each following run
        // starts five minutes after the previous one ends, on a scheduler thread.
        scheduler = Executors.newScheduledThreadPool(5);
        Runnable fiveMinuteRefresh = new Runnable() {
            public void run() {
                if (model != null) {
                    model.refresh(siteId);
                }
            }
        };
        scheduler.scheduleWithFixedDelay(fiveMinuteRefresh, 0, 5, TimeUnit.MINUTES);
    }

    @Override
    public void onRefreshButtonClicked() {
        // Each click starts its own thread, so the model's sync runs off the UI thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (model != null) {
                    model.syncRemote(siteId);
                }
            }
        };

        Thread worker = new Thread(task);
        worker.start();
    }

    @Override
    public void onSwipeRefresh() {
        // Does the same as the refresh button.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (model != null) {
                    model.syncRemote(siteId);
                }
            }
        };

        Thread worker = new Thread(task);
        worker.start();
    }

    @Override
    public void showRefreshButton(boolean value) {
        if (view != null) {
            view.setRefreshButtonVisible(value);
        }
    }

    @Override
    public void onBackClicked() {
        // Finishing leads to onDestroy, which stops the refresh schedule.
        finish();
    }



    @Override
    public void onAddClicked() {
        Intent intent = new Intent(this, ArtEditorPresenter.class);
        intent.putExtra("SITID", siteId);
        // Started without a request code, so no result comes back and markSaved is not called for
        // new articles.
        startActivity(intent);
    }

    @Override
    public void onLoadMore(final int totalItems) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (model != null) {
                    // totalItems is the list's item count when the user scrolls within five rows
                    // of its end. The fragment blocks further paging until setLoadingMore(false)
                    // arrives.
                    model.loadPage(siteId, totalItems);
                }
            }
        };

        Thread worker = new Thread(task);
        worker.start();
    }

    @Override
    public void setUser(Site user) {
        this.user = user;

        PermissionChecker checker = new PermissionChecker();
        // The add button changes only when the user has the "edit_posts" capability; otherwise it
        // keeps its current state.
        if (checker.hasCapability(user, "edit_posts")) {
            if (view != null) {
                view.setFabVisible(true);
            } else {
                view.setFabVisible(false);
            }
        }

        // Closes the loading dialog that onViewShown or an article click opened.
        showLoading(false);
    }



    @Override
    public void setLoadingMore(boolean value) {
        // The view is null until attachFragment runs, so model callbacks that arrive earlier are
        // dropped.
        if (view != null) {
            view.setLoadingMoreFlag(value);
        }
    }

    @Override
    public void showRefreshing(boolean value) {
        if (view != null) {
            // Passed to the fragment, which shows the swipe indicator on a later UI pass and hides
            // it at once.
            view.setRefreshing(value);
        }
    }
}
