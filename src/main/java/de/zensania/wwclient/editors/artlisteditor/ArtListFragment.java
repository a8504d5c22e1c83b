package de.zensania.wwclient.editors.artlisteditor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import de.zensania.wwclient.R;
import de.zensania.wwclient.utils.ParamMap;

/**
 * Implements ArtListView. Each listener call is guarded, since events can fire before setListener.
 */
public class ArtListFragment extends Fragment implements ArtListView {

  private ArtListViewListener listener = null;
  private CoordinatorLayout rootLayout = null;
  private ListView listView = null;
  private SwipeRefreshLayout swipeRefresh = null;
  private Button refreshButton = null;
  private Spinner spinner = null;
  private TabLayout tabLayout = null;
  /**
   * Set when onLoadMore fires and cleared only through setLoadingMoreFlag, so no second page is
   * requested while one is loading.
   */
  private boolean loadingMore = false;
  private ImageView toolbarBackImage = null;
  private FloatingActionButton fab = null;
  private ProgressDialog progressDialog = null;
  /**
   * The state last asked for through setRefreshing, which a posted "on" applies when it runs.
   */
  private boolean refreshing = false;

  /**
   * Stores the post type under "POST_TYPE_ID" in the tab tag, where the selection handler reads it
   * back.
   */
  private TabLayout.Tab createTab(TabLayout tabLayout, int titleResId, int value) {
    TabLayout.Tab tab = tabLayout.newTab();
    tab.setText(titleResId);
    ParamMap paramMap = new ParamMap();
    paramMap.values.put("POST_TYPE_ID", value);
    tab.setTag(paramMap);
    return tab;
  }

  /**
   * Gets the implementing Fragment
   *
   * @return This fragment
   */
  @Override
  public Fragment asFragment() {
    return this;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootLayout = (CoordinatorLayout) inflater.inflate(R.layout.artlisteditor_list, container, false);

    listView = (ListView) rootLayout.findViewById(R.id.artlisteditor_list_container);
    swipeRefresh = (SwipeRefreshLayout) rootLayout.findViewById(R.id.artlisteditor_swipe_container);
    refreshButton = (Button) rootLayout.findViewById(R.id.artlisteditor_refresh_button);
    toolbarBackImage = (ImageView) rootLayout.findViewById(R.id.artlisteditor_toolbarTitleImageBack);
    fab = (FloatingActionButton) rootLayout.findViewById(R.id.artlisteditor_list_floatingbutton);

    swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

    tabLayout = (TabLayout) rootLayout.findViewById(R.id.artlisteditor_tablayout);
    // These values must match the filter cases in the presenter. 550 matches none, so it lists
    // every status.
    tabLayout.addTab(createTab(tabLayout, R.string.artlisteditor_optionsmenu_all, 550));
    tabLayout.addTab(createTab(tabLayout, R.string.artlisteditor_optionsmenu_draft, 220));
    tabLayout.addTab(createTab(tabLayout, R.string.artlisteditor_optionsmenu_pending, 330));
    tabLayout.addTab(createTab(tabLayout, R.string.artlisteditor_optionsmenu_publish, 440));
    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        int selectedPostType = (Integer) ((ParamMap) tab.getTag()).values.get("POST_TYPE_ID");
        if (listener != null) listener.onPostTypeSelected(selectedPostType);
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });

    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onRefreshButtonClicked();
      }
    });

    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        if (listener != null) listener.onSwipeRefresh();
      }
    });

    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads more once the last visible row is within 5 of the end. For example, first 10,
        // visible 6 and total 20 give 21 >= 20, which triggers with 20. An empty list never
        // triggers.
        if (totalItemCount != 0 && listener != null && loadingMore == false && firstVisibleItem + visibleItemCount + 5 >= totalItemCount) {
          listener.onLoadMore(totalItemCount);
          loadingMore = true;
        }
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
          // A CursorAdapter's item id is the cursor's "_id" column, the article's table id.
          listener.onArticleClicked(id);
        }
      }
    });

    toolbarBackImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onBackClicked();
      }
    });

    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onAddClicked();

      }
    });

    return rootLayout;
  }

  /**
   * Initializes the fragment with saved instance
   *
   * @param savedInstanceState The Android saved instance bundle
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void setAdapter(ArtListAdapter adapter) {
    listView.setAdapter(adapter);
  }

  /**
   * Sets the listener for click-Events for the list
   *
   * @param value The listener
   */
  @Override
  public void setListener(ArtListViewListener value) {
    this.listener = value;
  }

  /**
   * Switches the visibility of the refresh-button
   *
   * @param value boolean If true the refresh-button will be shown
   */
  @Override
  public void setRefreshButtonVisible(boolean value) {
    if (refreshButton != null) {
      if (value) {
        refreshButton.setVisibility(View.VISIBLE);
      } else {
        refreshButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Switches the visibility of the plus-Button (FAB)
   *
   * @param value boolean The value to set visible or invisible
   */
  @Override
  public void setFabVisible(boolean value) {
    // fab is not null-checked, so this must only be called after onCreateView.
    if (value) {
      fab.setVisibility(View.VISIBLE);
    } else {
      fab.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the refreshing-state for current tab
   *
   * @param value boolean If true the refresh indicator will be shown
   */
  @Override
  public void setRefreshing(boolean value) {
    refreshing = value;
    if (swipeRefresh != null) {
      if (value) {
        // true is posted to swipeRefresh's message queue and runs later on the UI thread; false
        // applies at once. The posted run applies the state asked for last, so a false that came
        // before it is kept.
        swipeRefresh.post(new Runnable() {
          @Override
          public void run() {
            swipeRefresh.setRefreshing(refreshing);
          } }
        );
      } else {
        swipeRefresh.setRefreshing(value);
      }
    }
  }

  /**
   * Hand the Bundle over to the base fragment
   *
   * @param bundle The Android saved instance bundle
   */
  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
  }

  /**
   * Sets the load more running flag
   *
   * @param value boolean If true the refresh on scroll function is disabled
   */
  @Override
  public void setLoadingMoreFlag(boolean value) {
    loadingMore = value;
  }

  /**
   * Passes the call to the base fragment and notifies the listener that the view is shown
   */
  @Override
  public void onResume() {
    super.onResume();
    // Each call makes the presenter show the loading dialog, reload and start the five-minute
    // refresh schedule anew.
    if (listener != null) {
      listener.onViewShown();
    }
  }
}
