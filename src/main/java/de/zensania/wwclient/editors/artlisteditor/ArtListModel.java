package de.zensania.wwclient.editors.artlisteditor;

import de.zensania.wwclient.model.Site;

/**
 * Data side of the list: it fetches and syncs articles for a site and reports state through
 * ArtListCallback. The presenter calls refresh, loadPage, syncRemote and markSaved off the UI
 * thread: refresh from a scheduled executor, markSaved from onActivityResult.
 */
public interface ArtListModel {

  /**
   * Refreshes the list with items from the web
   *
   * @param siteId The id of the current site
   */
  void refresh(long siteId);

  /**
   * Loads the page of a list
   *
   * @param siteId The id of the current site
   * @param totalItems The total item count of the list to calculate the page to request
   */
  void loadPage(long siteId, int totalItems);

  /**
   * Marks an article as saved
   *
   * @param articleId The online id of the article
   * @param siteId The id of the current site
   */
  void markSaved(long articleId, long siteId);

  /**
   * Attaches the ArtListCallback to the model
   *
   * @param value ArtListCallback to attach
   */
  void attachView(ArtListCallback value);

  /**
   * Synchronizes the article list of a site
   *
   * @param siteId The id of the current site
   */
  void syncRemote(long siteId);

  /**
   * Implemented by the presenter; the model reports the user and progress state through it.
   */
  interface ArtListCallback {

    /**
     * Sets the logged in User
     *
     * @param value The loggedIn User
     */
    void setUser(Site value);

    /**
     * Sets the loading state
     *
     * @param value If true a progress-indicator is displayed
     */
    void showRefreshing(boolean value);

    /**
     * Sets the button visibility
     *
     * @param value If true a refresh button is displayed (when there is something to refresh)
     */
    void showRefreshButton(boolean value);

    /**
     * Sets the loadingMore flag state
     *
     * @param value If true an indicator for an active loadMore-task will be displayed
     */
    void setLoadingMore(boolean value);
  }
}
