/*
 * Acts as the app's single activity: it prepares cookies and the database, then hosts MainFragment
 * and reacts to its callbacks. MainFragment calls start on each resume, which sets up the toolbar,
 * shows the all-posts list on the first call only, and loads the ad. Drawer selections come back
 * through handleEvent, are routed by menu group and item id, and each one swaps a section fragment
 * into MainFragment's content layout.
 */
package de.zensania.wwclient.main;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.ads.AdRequestFactory;
import de.zensania.wwclient.articles2.PostListController;
import de.zensania.wwclient.contracts.Presenter;
import de.zensania.wwclient.contracts.ValueProvider;
import de.zensania.wwclient.contracts.ViewProvider;
import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.mysites.SitesFragment;
import de.zensania.wwclient.network.UrlUtils;
import de.zensania.wwclient.sitelist.SiteListController;

import java.net.CookieHandler;
import java.net.CookiePolicy;

/**
 * Main activity for the appplication.
 * <p/>
 * Initializes cookie manager and opens the database.
 * <p/>
 * Provides navigation for main sections of application
 */
public class WWClientController extends AppCompatActivity implements Presenter {

    private FragmentManager fragmentManager = null;
    /**
     * Stays true until the first start call, which comes from MainFragment.onResume; later resumes
     * keep whatever section the user picked.
     */
    private boolean firstLaunch = true;
    /**
     * Holds the MainFragment; its content layout id is the container that every section fragment
     * replaces.
     */
    private ViewProvider mainView = null;

    private void showMySites(long navigationId) {
        if (mainView != null) {
            SitesFragment sitesFragment = new SitesFragment();

            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.replace(mainView.getContentLayout().getId(), sitesFragment);
            transaction.commit();
        }
    }

    private void showArticles(long navigationId) {
        if (mainView != null) {
            PostListController controller = new PostListController(this, navigationId);
            controller.showFragment(mainView.getContentLayout().getId());
        }
    }

    private void onNavigationItemSelected(ValueProvider event) {

        // The event must carry a MenuItem under "MenuItem", as MainFragment supplies; without it
        // menuItem is null and the next line throws.
        MenuItem menuItem = (MenuItem) event.getValue("MenuItem");
        int groupId = menuItem.getGroupId();
        int navigationId = menuItem.getItemId();

        // The group is checked before the item id, so a favorite entry goes to showArticles even
        // if its id equals one of the fixed drawer ids below.
        if (groupId == R.id.navigation_drawer_menu_favorite) {
            // A site from the 'favorites' posts group was selected
            // navigationId is the site Id
            showArticles(navigationId);
        } else {
            // An id that matches no case changes no section, but the drawer still closes below.
            switch (navigationId) {
                case R.id.drawer_nav_posts_all:
                    showAllArticles();
                    break;
                case R.id.drawer_nav_mysites:
                    // Display list of all sites user is subscribed to
                    showMySites(navigationId);
                    break;
                case R.id.drawer_nav_publicsites:
                    // Display list of all public sites
                    showPublicSites();
                    break;
            }
        }

        // The drawer is closed after every selection. getDrawerLayout must therefore return a
        // DrawerLayout.
        if (this.mainView != null) {
            DrawerLayout drawerLayout = (DrawerLayout) this.mainView.getDrawerLayout();
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        }
    }

    /**
     * Initialize toolbar and corresponding event handlers.
     */
    private void setupToolbar() {
        if (mainView != null) {
            setSupportActionBar((Toolbar) mainView.getToolbar());
            // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns
            // it; the title is hidden because MainFragment draws its own title text.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Set global cookie handler for all HttpUrlConnection communications.
     */
    private void setupCookies() {
        UrlUtils.cookieManager.getCookieStore();
        // Accepting all cookies and making this manager the process default lets every
        // HttpURLConnection share the same cookie store.
        UrlUtils.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(UrlUtils.cookieManager);
    }

    private void showPublicSites() {
        if (mainView != null) {
            SiteListController controller = new SiteListController(this);
            controller.showFragment(mainView.getContentLayout().getId());
        }
    }


    /**
     * Open the database once at startup and run a query on it.
     */
    private void initDatabase() {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        // The open is paired with closeDatabase below, and the cursor from the probe query is
        // closed at once, so no cursor or open database is left behind.
        SQLiteDatabase db = DatabaseManager.getInstance(databaseHelper).openDatabase();
        String sql = "select * from SIT LIMIT 1 ";
        db.rawQuery(sql, null).close();

        DatabaseManager.getInstance(new DatabaseHelper(this)).closeDatabase();
    }

    private void showAllArticles() {
        // No site id is passed here, unlike showArticles, and mainView is not checked, so this
        // runs only after onCreate has set it.
        PostListController controller = new PostListController(WWClientController.this);
        controller.showFragment(mainView.getContentLayout().getId());
    }

    @Override
    public void handleEvent(ValueProvider event) {
        // Keys other than "NavigationItemSelected" fall through the switch and are ignored.
        String eventKey = event.getKey();
        switch (eventKey) {
            case "NavigationItemSelected": {
                onNavigationItemSelected(event);
                break;
            }
        }
    }

    /**
     * Called from the main view when it becomes active.
     */
    @Override
    public void start() {

        // Setup toolbar and its menu
        setupToolbar();

        if (this.firstLaunch) {
            this.firstLaunch = false;

            // The default section appears once; without the flag, every resume would replace the
            // current section with the all-posts list.
            showAllArticles();
        }


        // Load the ad
        AdView adView = (AdView) findViewById(R.id.ad_view);
        // A new ad is requested on every start call, that is, on every resume of MainFragment.
        AdRequest adRequest = AdRequestFactory.createAdRequest();
        adView.loadAd(adRequest);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupCookies();
        initDatabase();

        this.fragmentManager = getSupportFragmentManager();

        if (this.mainView == null) {
            this.mainView = new MainFragment();
            // The listener is set before the commit, so MainFragment.onResume already finds a
            // controller to call start on.
            this.mainView.setListener(this);

            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            // The fragment replaces the activity's whole content area rather than an inner
            // container.
            transaction.replace(android.R.id.content, (Fragment) this.mainView);
            transaction.commit();
        }
    }

}
