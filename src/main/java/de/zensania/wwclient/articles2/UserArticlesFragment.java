package de.zensania.wwclient.articles2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.utils.ParamMap;

/**
 * Display the list of posts (articles).
 *
 * Display spinning wheel when loading data.
 * Provide action for reloading or continuing loading.
 */
public class UserArticlesFragment extends Fragment implements PostListView {

    /**
     * The list view exists only after onCreateView, so calls before that do nothing. Selecting
     * position 0 moves the list back to its first row.
     */
    public void scrollToTop() {
        if (articlesList != null) {
            articlesList.setSelection(0);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    private RelativeLayout container = null;
    private ListView articlesList = null;
    private SwipeRefreshLayout swipeRefresh = null;
    private Button refreshButton = null;
    private Listener presenter = null;
    private boolean loading = false;
    private Menu optionsMenu = null;
    private boolean openEditorVisible = false;
    private boolean progressBarVisible = true;

    /**
     * Create the fragment view.
     *
     * @param inflater           LayoutInflater to inflate the root fragment view
     * @param container          Containing view container
     * @param savedInstanceState Previous state of fragment or null
     * @return the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.container = (RelativeLayout) inflater.inflate(R.layout.articlesview_container, container, false);
        this.articlesList = (ListView) this.container.findViewById(R.id.articlesview_list_container);
        this.swipeRefresh = (SwipeRefreshLayout) this.container.findViewById(R.id.articlesview_swipe_container);
        this.refreshButton = (Button) this.container.findViewById(R.id.articlesview_refresh_button);

        this.swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        // Listener for swipe to refresh gesture
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.onPause();
            }
        });

        // Listener for scrolling the list
        // -> When reaching the end of list let's load next set of posts
        articlesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // An empty list (totalItemCount 0) never asks for more. The loading flag stops
                // every further scroll event from calling onLoadNewer again while a page is pending.
                // showList or setLoading clears the flag.
                if (totalItemCount != 0 && !loading && presenter != null) {
                    // Loads more once the last visible row is within 5 rows of the end. For
                    // example, first 10 + visible 6 + 5 = 21 >= total 20 triggers a load, but a
                    // total of 25 does not.
                    if ((firstVisibleItem + visibleItemCount + 5) >= totalItemCount) {
                        presenter.onLoadNewer();
                        loading = true;
                    }
                }
            }
        });

        // Listener for selectiong a post
        // -> Display the selected post
        articlesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Each row's tag must hold a ParamMap whose "ARTID" entry is a Long. Rows without
                // a tag are ignored.
                ParamMap data = (ParamMap) view.getTag();

                if (presenter != null && data != null) {
                    long articleId = ((Long) data.values.get("ARTID")).longValue();
                    presenter.onPostSelected(articleId);
                }
            }
        });

        // Listener for clicking the 'update' button
        // -> Force updating the post list
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    // After a reload the spinner and paging flag are reset and the list jumps to
                    // the top, so the new data is seen from its start.
                    presenter.onReload();
                    setLoading(false);
                    scrollToTop();
                }
            }
        });
        return this.container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.optionsMenu = menu;
        inflater.inflate(R.menu.userarticles_optionsmenu, this.optionsMenu);
        // The editor and progress items take the flags as they are when the menu is built. Later
        // calls to setEditable or setShowProgress only change the stored flags.
        if (optionsMenu != null) {
            // Show the editor and progress items according to the current flags
            optionsMenu.findItem(R.id.userarticles_optionsmenu_openeditor).setVisible(this.openEditorVisible);
            optionsMenu.findItem(R.id.userarticles_optionsmenu_progress_bar).setVisible(this.progressBarVisible);
        }
        super.onCreateOptionsMenu(this.optionsMenu, inflater);
    }

    @Override
    public void setAdapter(ArticleListAdapter adapter) {
        // Needs onCreateView to have run first, since the list is looked up there.
        this.articlesList.setAdapter(adapter);
    }

    @Override
    public void setListener(Listener listener) {
        presenter = listener;
    }

    @Override
    public void setTitle(String title) {
        TextView titleText = (TextView) getActivity().findViewById(R.id.toolbarTitleText);
        titleText.setText(title);
    }

    @Override
    public void setLoading(boolean loading) {
        // The button's visibility follows the argument. In both cases the swipe spinner stops and
        // the paging flag is cleared, so scrolling near the end can request more again.
        if (loading) {
            this.refreshButton.setVisibility(View.VISIBLE);
        } else {
            this.refreshButton.setVisibility(View.GONE);
        }
        this.swipeRefresh.setRefreshing(false);
        this.loading = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.userarticles_optionsmenu_openeditor:
                // Only the editor item is handled here. Every item, including this one, is still
                // passed on to the superclass.
                if (presenter != null) {
                    presenter.onEditRequested();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showList() {
        // Clearing the flag lets the next scroll near the end load the following page.
        this.loading = false;
        this.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void setEditable(boolean enable) {
        // Only stored. It takes effect when onCreateOptionsMenu next runs.
        this.openEditorVisible = enable;
    }

    @Override
    public void notifyDataChanged() {
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void setShowProgress(boolean showProgress) {
        this.progressBarVisible = showProgress;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is started only if setListener was called beforehand.
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.onStop();
        }
    }

}
