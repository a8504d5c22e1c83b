/*
 * Shows the public site list and turns user gestures into controller calls: scrolling near the end
 * asks for the next page, swipe-to-refresh reloads from scratch, and resuming starts the
 * controller. It observes the SiteFetcher, and each notification stops the refresh spinner and
 * clears the loading flag so another page can be requested. The loading flag is the only guard
 * against asking for a page again while a fetch is still running.
 */
package de.zensania.wwclient.sitelist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import de.zensania.wwclient.R;
import de.zensania.wwclient.contracts.Presenter;
import de.zensania.wwclient.contracts.ViewProvider;

public class SiteListFragment extends Fragment implements ViewProvider, Observer {

    private Presenter presenter = null;
    private SiteListController controller = null;
    private View rootView = null;
    private Button refreshButton = null;
    private SwipeRefreshLayout swipeRefresh = null;
    private ListView listView = null;
    private TextView titleView = null;
    /**
     * Set when a page is requested and cleared when the fetcher notifies.
     */
    private boolean loading = false;

    //region ViewProvider impl

    @Override public View getContentLayout() {
        return null;
    }

    @Override public View getDrawerLayout() {
        return null;
    }

    @Override public View getToolbar() {
        return null;
    }

    //endregion ViewProvider impl

    //region Android Lifecycle

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wwsitelist_list, container, false);
        refreshButton = (Button) rootView.findViewById(R.id.refresh_button);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        listView = (ListView) rootView.findViewById(R.id.list_container);
        // The toolbar is looked up in the root of the container's hierarchy, so container must be
        // non-null and the host layout must hold a toolbar with that title view.
        View toolbarView = container.getRootView().findViewById(R.id.toolbar);
        titleView = (TextView) toolbarView.findViewById(R.id.toolbarTitleText);
        titleView.setText(R.string.drawer_nav_publicsites);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override public void onScroll(AbsListView view
                , int firstVisibleItem
                , int visibleItemCount
                , int totalItemCount) {
                // With no rows yet, scrolling does not ask for a page.
                if (totalItemCount == 0) { return; }
                // load the next page shortly before the end of the list is reached
                if (controller != null) {
                    if (!loading) {
                        // Example: firstVisibleItem 3, visibleItemCount 7 and totalItemCount 15
                        // give 3 + 7 + 5 = 15 >= 15, so a page is requested at offset 15; with a
                        // total of 20 nothing happens.
                        int diff = firstVisibleItem + visibleItemCount + 5;
                        if (diff >= totalItemCount) {
                            loading = true;
                            controller.loadPage(totalItemCount);
                        }
                    }
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // A refresh does not set loading; it clears the table and fetches from offset 0.
                if (controller != null) { controller.refreshSites(); }
            }
        });

        return rootView;
    }

    //endregion Android Lifecycle

    //region Presenter binding

    @Override public void setListener(Presenter presenter) {
        this.presenter = presenter;
        // The presenter must be a SiteListController, or this cast throws.
        controller = (SiteListController) this.presenter;
    }

    //endregion Presenter binding

    //region Public API

    public void setAdapter(SiteListAdapter adapter) {
        // Works only after onCreateView has set listView.
        listView.setAdapter(adapter);
    }

    public void setLoading(boolean state) {
        loading = state;
    }

    public void setRefreshing(boolean state) {
        if (state) {
            // Turning the spinner on is posted to the view's queue, so it runs after pending
            // layout work; turning it off takes effect at once.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    //endregion Public API

    @Override public void onResume() {
        super.onResume();
        // Until setListener runs, nothing starts; once it has, every resume clears the table and
        // refetches the first page.
        if (presenter != null) {
            setRefreshing(true);
            presenter.start();
        }
    }

    /**
     * Called on the UI thread by the fetcher. On update the cursor is reloaded; the spinner is
     * stopped on any state. Resetting loading and the state to idle lets a later scroll request
     * another page.
     */
    @Override public void update(Observable o, Object arg) {
        SiteFetcher fetcher = (SiteFetcher) o;
        // In the updated branch nothing happens without a controller, so loading stays set and the
        // state stays STATE_UPDATED.
        if (fetcher.state == fetcher.STATE_UPDATED) {
            if (controller != null) {
                controller.restartLoader();
                swipeRefresh.setRefreshing(false);
                setLoading(false);
                fetcher.state = fetcher.STATE_IDLE;
            }
        } else {
            swipeRefresh.setRefreshing(false);
            setLoading(false);
            fetcher.state = fetcher.STATE_IDLE;
        }
    }
}
