package de.zensania.wwclient.contracts;

import android.view.View;

/**
 * Supplies header, footer and content views, and takes a presenter as listener.
 */
public interface ViewProvider {
    View getHeader();
    View getFooter();
    View getContentView();
    void setListener(Presenter presenter);
}
