/*
 * Launches the main screen and checks what a first start shows: the all-posts list in the main
 * content area with its title in the toolbar, and the navigation drawer with its fixed entries and
 * a favourites submenu. The drawer opens on a touch on the toolbar's menu image, which rebuilds
 * the favourites submenu before it is read.
 */
package de.zensania.wwclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.articles2.UserArticlesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends WWClientTestCase {

    @Test
    public void launcherShowsTitleDrawerFavoritesAndAllPosts() {
        WWClientController activity = Robolectric.buildActivity(WWClientController.class).setup().get();

        // The list fragment attaches after setup returns, so the test waits for it before reading
        // the toolbar title.
        waitUntil("the all-posts list", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content) instanceof UserArticlesFragment);
        // MainFragment sets the app name, which the all-posts list then replaces with its title.
        assertEquals("WWClient", activity.getString(R.string.app_name));
        assertEquals("All posts", ((TextView) activity.findViewById(R.id.toolbarTitleText)).getText().toString());

        // A tap on the menu image opens the drawer, which rebuilds the favourites submenu.
        activity.findViewById(R.id.toolbarTitleImageMenu)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        assertEquals("All posts", menu.findItem(R.id.drawer_nav_posts_all).getTitle().toString());
        assertNotNull(menu.findItem(R.id.drawer_nav_mysites));
        assertNotNull(menu.findItem(R.id.drawer_nav_publicsites));
        Menu favorites = menu.findItem(R.id.navigation_drawer_menu_favorite).getSubMenu();
        // With the seeded data, the favourites submenu holds exactly one entry, and its group id
        // ties it to that submenu.
        assertEquals(1, favorites.size());
        assertEquals("DEMO, DELETE ME", favorites.getItem(0).getTitle().toString());
        assertTrue(favorites.getItem(0).getGroupId() == R.id.navigation_drawer_menu_favorite);
    }
}
