/*
 * Drives the post screens end to end against local WordPress servers from stubs. It covers the
 * update button filling the all-posts list, swipe and paging across two sites, opening a post, and
 * choosing a favourite in the drawer to reach the list editor. Each test stores its sites through
 * the base class, starts the launcher activity with startWith and polls with waitUntil while the
 * app fetches on background threads.
 */
package de.zensania.wwclient.articles2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.article.ArticleView;
import de.zensania.wwclient.editors.artlisteditor.ArtListEditorPresenter;
import de.zensania.wwclient.main.WWClientController;
import de.zensania.wwclient.utils.CacheUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.WordPressSite;

/** The post screens as the user reaches them from the launcher and its drawer. */
public class PostScreensTest extends WWClientTestCase {

    @Test
    public void allPostsAppearThroughTheUpdateButton() throws Exception {
        // 250 x characters, long enough that the post text must be cut in the list row.
        String longText = new String(new char[250]).replace('\0', 'x');
        // The site data is edited before the server starts: one post's text is lengthened, and the
        // contributor's name and login are blanked so a post has no author name.
        site = WordPressSite.fromJson(new String(Files.readAllBytes(Paths.get("stubs/data/site.json")), UTF_8)
                .replace("Open Tuesday to Saturday.", longText).replace("Conrad Contributor", "").replace("conrad-contributor", ""));
        String url = site.start(0);
        // A file put in the image cache before the update, which the update must delete.
        File stale = new File(CacheUtils.getCacheDir(), "WWC_ART_9_9.png");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        WWClientController activity = startWith(url);
        ListView list = (ListView) activity.findViewById(R.id.articlesview_list_container);
        View button = activity.findViewById(R.id.articlesview_refresh_button);
        button.performClick();
        // Waits for both the adapter's count and a laid-out row, since rows are read right after.
        waitUntil("the posts", () -> list.getCount() >= 5 && list.getChildCount() > 0);
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(stale.exists());
        View first = list.getChildAt(0);
        assertEquals("Local market reopens – Grüße aus der Altstadt", text(first, R.id.articlesview_element_title));
        // The row text is cut to 200 characters plus three dots: the first line is 20 characters
        // and the filler 250, 270 in all, so the row shows the first 200.
        assertEquals(("The market is back.\n" + longText).substring(0, 200) + "...", text(first, R.id.articlesview_element_text));
        assertEquals(url, text(first, R.id.articlesview_element_source));
        assertEquals("Erika Editor", text(first, R.id.articlesview_element_author_name));
        assertTrue(text(first, R.id.articlesview_element_datetime).contains("2024"));
        assertEquals(View.GONE, first.findViewById(R.id.articlesview_element_featured_image).getVisibility());
        // The second post's author has no name: Erika's row, reused for it, shows none.
        View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("", text(reused, R.id.articlesview_element_author_name));
        // Checked after rows were drawn and reused, so every cursor the adapter opened so far
        // counts.
        assertCursorsClosed(ArticleListAdapter.class);

        // Row 2 has a featured image, and its thumbnail is fetched in the background.
        View withImage = scrollTo(list, 2);
        assertEquals("Autumn in the Alps", text(withImage, R.id.articlesview_element_title));
        ImageView thumbnail = (ImageView) withImage.findViewById(R.id.articlesview_element_featured_image);
        waitUntil("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void swipeShowsStoredPostsAndScrollingPagesEverySite() throws Exception {
        // A second server from the same data, stored as a non-favourite contributor site.
        WordPressSite second = WordPressSite.fromFile("stubs/data/site.json");
        try {
            addSite(second.start(0), "contributor", "secret", 0);
            WWClientController activity = startWith(startSite());
            ListView list = (ListView) activity.findViewById(R.id.articlesview_list_container);
            // The refresh stored the posts without telling the loader; the swipe queries again.
            swipeDown(activity);
            waitUntil("the stored posts", () -> list.getCount() >= 5);
            // Both sites hold six published posts; paging fetches each from its own offset.
            waitUntil("every post of both sites", () -> {
                // Selecting the last row on every poll keeps the list at its end as new pages
                // arrive.
                list.setSelection(list.getCount() - 1);
                return list.getCount() == 12;
            });
        } finally {
            // Stopped here because the base class stops only the server held in site.
            second.stop();
        }
    }

    @Test
    public void tappingAPostOpensItWithTextAndImage() throws Exception {
        WWClientController activity = startWith(startSite());
        activity.findViewById(R.id.articlesview_refresh_button).performClick();
        ListView list = (ListView) activity.findViewById(R.id.articlesview_list_container);
        waitUntil("the posts", () -> list.getCount() >= 5);

        View row = scrollTo(list, 2);
        // The click records the started intent instead of opening the activity, so the intent is
        // read back and the view is built from it.
        list.performItemClick(row, 2, list.getItemIdAtPosition(2));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleView.class.getName(), intent.getComponent().getClassName());
        ArticleView article = Robolectric.buildActivity(ArticleView.class, intent).setup().get();
        assertEquals("Autumn in the Alps", ((TextView) article.findViewById(R.id.articleview_title)).getText().toString());
        assertEquals("Golden larches, cold mornings and clear views.\nA short report.",
                ((TextView) article.findViewById(R.id.articleview_text)).getText().toString());
        ImageView image = (ImageView) article.findViewById(R.id.articleview_image);
        // Both checks are needed: the view turns visible only with a non-null bitmap, and the
        // drawable must be that bitmap.
        waitUntil("the featured image", () -> image.getVisibility() == View.VISIBLE
                && image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void favouriteShowsItsPostsAndEditItemOpensTheEditor() throws Exception {
        String url = startSite();
        // Stored with favourite 0, so it must not be among the two favourites below.
        addSite("http://127.0.0.1:9", "nobody", "none", 0);
        WWClientController activity = startWith(url);

        activity.findViewById(R.id.toolbarTitleImageMenu)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        Menu favorites = menu.findItem(R.id.navigation_drawer_menu_favorite).getSubMenu();
        // The stored favourite comes first, then the entry titled DEMO, DELETE ME.
        assertEquals(2, favorites.size());
        assertEquals("DEMO, DELETE ME", favorites.getItem(1).getTitle().toString());
        MenuItem favorite = favorites.getItem(0);
        assertEquals("Test site", favorite.getTitle().toString());
        favorites.performIdentifierAction(favorite.getItemId(), 0);

        TextView title = (TextView) activity.findViewById(R.id.toolbarTitleText);
        // Waits for both the title and a laid-out row, since the first row's source is read next.
        waitUntil("the site's posts", () -> "Test site".equals(title.getText().toString())
                && ((ListView) activity.findViewById(R.id.articlesview_list_container)).getChildCount() > 0);
        ListView list = (ListView) activity.findViewById(R.id.articlesview_list_container);
        assertEquals(url, text(list.getChildAt(0), R.id.articlesview_element_source));
        // The presenter logs in; the edit item shows once the options menu is built again.
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Polls with the list at its end until the edit item is visible.
        waitUntil("the edit item", () -> {
            list.setSelection(list.getCount() - 1);
            return options.findItem(R.id.userarticles_optionsmenu_openeditor).isVisible();
        });
        options.performIdentifierAction(R.id.userarticles_optionsmenu_openeditor, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtListEditorPresenter.class.getName(), intent.getComponent().getClassName());
        // The editor opens for the chosen site: the menu item's id is the site's row id.
        assertEquals(favorite.getItemId(), intent.getLongExtra("_id", 0));
    }

    /** Stores the site, starts the app and waits until its refresh has shown the update button. */
    private WWClientController startWith(String url) {
        addSite(url, "editor", "password", 1);
        WWClientController activity = Robolectric.buildActivity(WWClientController.class).setup().get();
        // A null button counts as not yet shown.
        waitUntil("the update button", () -> {
            View button = activity.findViewById(R.id.articlesview_refresh_button);
            return button != null && button.getVisibility() == View.VISIBLE;
        });
        return activity;
    }

    private static View scrollTo(ListView list, int position) {
        list.setSelection(position);
        // setSelection takes effect only after a layout pass, so the wait runs the looper until
        // the row is on top, and child 0 is then that row.
        waitUntil("row " + position + " on top", () -> list.getFirstVisiblePosition() == position);
        return list.getChildAt(0);
    }

    /**
     * Pulls the list down past the trigger distance. Robolectric gives views no drawing time, so
     * the spinner's animation never ends by itself: its end, which calls the refresh listener, is
     * run here.
     */
    private static void swipeDown(WWClientController activity) throws Exception {
        View swipe = activity.findViewById(R.id.articlesview_swipe_container);
        // The touch starts at y 10 and moves through 40 to 600, a pull of 590 pixels, before
        // lifting.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 40, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 600, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 600, 0));
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(swipe)).onAnimationEnd(null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
