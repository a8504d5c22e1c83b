/*
 * Extends the navigation drawer view so that restoring state first sets the saved menu state's
 * class loader to the app's class loader. This lets app-defined parcelables stored in it be read
 * back.
 */
package de.zensania.wwclient.utils;

import android.content.Context;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;

public class FixedNavigationView extends NavigationView {

    public FixedNavigationView(Context context) {
        super(context);
    }

    public FixedNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by NavigationView's own save; super is still called
        // for a null state.
        if (state != null) {
            SavedState navState = (SavedState) state;
            if (navState.menuState != null) {
                navState.menuState.setClassLoader(getContext().getClass().getClassLoader());
            }
        }
        super.onRestoreInstanceState(state);
    }
}
