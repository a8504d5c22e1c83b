package de.zensania.wwclient.editors.artlisteditor;

import android.support.v4.app.Fragment;

/**
 * Passive list screen. Every user action goes to the ArtListViewListener given to setListener.
 */
public interface ArtListView {

  /**
   * Returns the implementing fragment, so the presenter can add it in a fragment transaction.
   */
  Fragment asFragment();

  /**
   * Sets the adapter for displayed list
   *
   * @param adapter The adapter to display
   */
  void setAdapter(ArtListAdapter adapter);

  /**
   * Sets the listener for click-Events for the list
   *
   * @param listener The listener
   */
  void setListener(ArtListViewListener listener);

  /**
   * Switches the visibility of the refresh-button
   *
   * @param value boolean If true the refresh-button will be shown
   */
  void setRefreshButtonVisible(boolean value);

  /**
   * Switches the visibility of the plus-Button (FAB)
   *
   * @param value boolean The value to set visible or invisible
   */
  void setFabVisible(boolean value);

  /**
   * Sets the refreshing-state for current tab
   *
   * @param value boolean If true the refresh indicator will be shown
   */
  void setRefreshing(boolean value);

  /**
   * Sets the load more running flag
   *
   * @param value boolean If true the refresh on scroll function is disabled
   */
  void setLoadingMoreFlag(boolean value);

  /**
   * Implemented by the presenter. onPostTypeSelected receives 550, 220, 330 or 440 from the tabs.
   */
  interface ArtListViewListener {

    /**
     * An item in the list is clicked
     *
     * @param articleId long The ID of the clicked item
     */
    void onArticleClicked(long articleId);

    /**
     * A post type tab is selected
     *
     * @param postTypeFilter int The post type of the selected tab
     */
    void onPostTypeSelected(int postTypeFilter);

    /**
     * The list is scrolled to end an more items needs to be loaded
     *
     * @param totalItems int The total item count to load
     */
    void onLoadMore(int totalItems);

    /**
     * The view is shown
     */
    void onViewShown();

    /**
     * The refresh button over the list is clicked
     */
    void onRefreshButtonClicked();

    /**
     * The SwipeRefresh container is triggered
     */
    void onSwipeRefresh();

    /**
     * The back image in the toolbar is clicked
     */
    void onBackClicked();

    /**
     * The add-button is clicked
     */
    void onAddClicked();
  }
}
