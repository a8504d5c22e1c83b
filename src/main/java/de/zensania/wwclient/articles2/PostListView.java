/*
 * Contract for the post list screen: the controller sets it up through the setters and receives
 * row clicks, lifecycle events and load requests through the Listener it registers with
 * setListener.
 */
package de.zensania.wwclient.articles2;

public interface PostListView
{
    public interface Listener
    {
        void onPostSelected(long postId);
        void onResume();
        void onPause();
        void onLoadNewer();
        void onReload();
        void onEditRequested();
        void onStop();
    }


    public android.support.v4.app.Fragment getFragment();
    public void setTitle(String title);
    public void setEditable(boolean editable);
    public void setLoading(boolean loading);
    public void setAdapter(ArticleListAdapter adapter);
    public void setListener(Listener listener);
    public void setShowProgress(boolean show);
    public void notifyDataChanged();
    public void showList();
}
