/*
 * Contract the controller uses to drive post syncing; Callback carries data, loading and
 * site-selection changes back from the presenter.
 */
package de.zensania.wwclient.articles2;

public interface PostListPresenter
{
    // callback for controller
    interface Callback
    {
        void onDataChanged();
        void onLoadingChanged(boolean loading);
        void onSiteSelected(Site site);
    }
    

    public String getSiteTitle(long siteId);
    public void refresh();
    public void setCallback(Callback cb);
    public void setLoading(boolean loading);
    public void loadNewer();
    public void reload();
}
