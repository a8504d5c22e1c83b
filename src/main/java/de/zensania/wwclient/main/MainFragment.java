package de.zensania.wwclient.main;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.contracts.Presenter;
import de.zensania.wwclient.contracts.ViewProvider;
import de.zensania.wwclient.navigation.FavoriteMenuBuilder;

import java.util.Observable;
import java.util.Observer;

/**
 * This is a ViewProvider for the main layout of the application.<br/>
 * <p/>
 * The layout has a toolbar for the action bar at the top and a drawer menu
 * on the left of the layout that slides in when the menu button is clicked.
 */
public class MainFragment extends Fragment implements ViewProvider, Observer {

    /**
     * All view fields stay null until onCreateView has run.
     */
    private Presenter controller = null;
    private View rootView = null;
    private Toolbar toolbar = null;
    private NavigationView navigationView = null;
    private RelativeLayout contentLayout = null;
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private ImageView menuImage = null;
    private TextView titleText = null;

    /**
     * Set the application title.
     */
    private void setAppTitle() {
        this.titleText.setText(R.string.app_name);
    }

    /**
     * Register TouchListener for the menu button to open the
     * navigation drawer.
     */
    private void setupMenuButton() {
        if (this.menuImage != null) {
            this.menuImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean processed = false;

                    // Only the press toggles the drawer, so one tap opens or closes it once. Other
                    // actions return false and are not consumed.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // Open or close the navigation drawer
                        if (drawerLayout.isDrawerOpen(Gravity.START)) {
                            drawerLayout.closeDrawer(Gravity.START);
                        } else {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                        processed = true;
                    }
                    return processed;
                }
            });
        }
    }

    /**
     * Build an event listener for opening and closing
     * the navigation drawer.
     *
     * @return the drawer toggle listener
     */
    private ActionBarDrawerToggle createDrawerToggle() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            // Set in onDrawerOpened and cleared in onDrawerClosed. While it is true, a settling drawer is moving
            // away from open, so the menu is not rebuilt.
            private boolean drawerOpened = false;
            // Created once per toggle and bound to the hosting activity.
            FavoriteMenuBuilder menuBuilder = new FavoriteMenuBuilder(activity);

            @Override
            public void onDrawerStateChanged(int newState) {
                // Rebuild the favorites menu while the drawer starts to open
                if (newState == DrawerLayout.STATE_SETTLING && !drawerOpened) {
                    // Repopulates the favorites group, whose item ids WWClientController reads as
                    // site ids.
                    menuBuilder.populate(navigationView.getMenu(),
                            R.id.navigation_drawer_menu_favorite);
                }
                super.onDrawerStateChanged(newState);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawer) {
                super.onDrawerClosed(drawer);
                drawerOpened = false;
            }

        };
        return toggle;
    }

    private void setupNavigationMenu() {
        if (this.navigationView != null) {
            this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    if (controller != null) {
                        // The key and the "MenuItem" value name must match what
                        // WWClientController.handleEvent and onNavigationItemSelected look up.
                        ActionEvent event = new ActionEvent("NavigationItemSelected");
                        event.putValue("MenuItem", item);
                        controller.handleEvent(event);
                    }
                    // Returns true even when no controller is set.
                    return true;
                }
            });
        }
    }

    @Override
    public View getContentLayout() {
        // The controller uses this view's id as the container for every section fragment.
        return this.contentLayout;
    }

    @Override
    public View getDrawerLayout() {
        // WWClientController casts this to DrawerLayout, so it must stay a DrawerLayout.
        return this.drawerLayout;
    }

    @Override
    public View getToolbar() {
        // WWClientController casts this to Toolbar, so it must stay a Toolbar.
        return this.toolbar;
    }


    /**
     * Inflate and initialize the main layout of the activity.
     *
     * @return reference to the layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached here, because the fragment manager adds the returned view itself.
        this.rootView = inflater.inflate(R.layout.wwclient_form, container, false);

        // Get reference to toolbar
        this.toolbar = (Toolbar) this.rootView.findViewById(R.id.toolbar);

        // Retrieve navigation view from fragment layout
        this.navigationView = (NavigationView) this.rootView.findViewById(R.id.navigation_view);

        // Setup menu item selection
        setupNavigationMenu();

        // Get main content layout and its view
        this.contentLayout = (RelativeLayout) this.rootView.findViewById(R.id.main_content);

        // Retrieve drawinvg layout from fragment layout
        this.drawerLayout = (DrawerLayout) this.rootView.findViewById(R.id.drawer_layout);

        // Create and register the drawer toggle listener
        this.drawerToggle = createDrawerToggle();
        // createDrawerToggle passes toolbar and drawerLayout to the toggle, so both lookups must
        // come before it.
        this.drawerLayout.setDrawerListener(this.drawerToggle);

        // Get references to the toolbar images
        this.menuImage = (ImageView) this.rootView.findViewById(R.id.toolbarTitleImageMenu);
        // Does nothing if the layout has no menu image.
        setupMenuButton();

        // Get reference to app title text view
        this.titleText = (TextView) this.rootView.findViewById(R.id.toolbarTitleText);
        setAppTitle();

        return this.rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void setListener(Presenter controller) {
        this.controller = controller;
    }

    @Override
    public void update(Observable observable, Object data) {

    }


    @Override
    public void onResume() {
        super.onResume();

        // WWClientController sets itself as listener before adding this fragment, so start reaches
        // it.
        if (this.controller != null) {
            this.controller.start();
        }
    }
}
