package de.zensania.wwclient.contracts;

import android.view.View;

/**
 * Supplies the content layout, drawer layout and toolbar, and takes a presenter as listener.
 */
public interface ViewProvider {
    View getContentLayout();
    View getDrawerLayout();
    View getToolbar();
    void setListener(Presenter presenter);
}
