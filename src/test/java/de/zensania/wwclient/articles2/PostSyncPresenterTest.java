/*
 * Drives PostSyncPresenter by setting its private state field through reflection, so each sync
 * call can be checked from a chosen state without running a real sync to get there. A callback
 * appends each notification to a list, which lets the test check the order of loading, site and
 * data events at the end. ART rows are counted through the content provider. isNewPost is checked
 * per site and online id before and after posts are stored, and the test ends by checking that the
 * presenter closed its cursors.
 */
package de.zensania.wwclient.articles2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.database.ProviderContract;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PostSyncPresenterTest extends WWClientTestCase {

    @Test
    public void presenterActsOnlyFromItsAllowedStatesAndKnowsStoredPosts() throws Exception {
        long siteId = addSite(startSite(), "editor", "password", 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PostSyncPresenter presenter = new PostSyncPresenter(activity, 0);
        // Each callback appends one entry, so the list keeps the order of notifications; site
        // entries print the Site through string concatenation.
        List<String> events = new ArrayList<>();
        presenter.setCallback(new PostListPresenter.Callback() {
            public void onDataChanged() {
                events.add("data");
            }

            public void onLoadingChanged(boolean loading) {
                events.add("loading " + loading);
            }

            public void onSiteSelected(Site site) {
                events.add("site " + site);
            }
        });
        // The field is private, so reflection lets each busy value be set directly rather than
        // reached through a running sync.
        Field state = PostSyncPresenter.class.getDeclaredField("state");
        state.setAccessible(true);

        // While reloading, paging, refreshing or updating nothing else starts; reload alone may
        // follow a refresh.
        for (int busy = 2; busy <= 5; busy++) {
            state.setInt(presenter, busy);
            presenter.refresh();
            presenter.loadNewer();
            // State 4 skips the reload call because reload is allowed to start from it, as the
            // last block shows; calling it here would store posts and break the zero counts below.
            if (busy != 4) {
                presenter.reload();
            }
            // Any call that began would have moved state off the busy value, so an unchanged value
            // shows none of them started.
            assertEquals(busy, state.getInt(presenter));
        }
        // No ART rows and no callback events confirm the ignored calls did no work either.
        assertEquals(0, storedPosts());
        assertEquals(0, events.size());

        // From idle, refresh stores the five newest posts and reports a new first post.
        state.setInt(presenter, 1);
        presenter.refresh();
        assertEquals(5, storedPosts());
        // Post 7 counts as known only for the refreshed site: the same online id under site 1 is
        // still new, and post 9 is new until something stores it.
        assertFalse(presenter.isNewPost(7, siteId));
        assertTrue(presenter.isNewPost(7, 1));
        assertTrue(presenter.isNewPost(9, siteId));

        // Reload also runs during a refresh; paging then starts behind the posts it stored.
        state.setInt(presenter, 4);
        presenter.reload();
        presenter.loadNewer();
        // The reload and the paging both finish within these calls and leave the presenter idle
        // again.
        assertEquals(1, state.getInt(presenter));
        // Six rows means the five from refresh plus one more, and post 9 is no longer new after
        // it.
        assertEquals(6, storedPosts());
        assertFalse(presenter.isNewPost(9, siteId));
        // These are all the events from refresh, reload and paging together: loading starts once,
        // the site is reported as null, loading ends twice, and the data change comes last.
        assertEquals("[loading true, site null, loading false, loading false, data]", events.toString());
        assertCursorsClosed(PostSyncPresenter.class);
    }

    /**
     * Counts every row of the ART table through the content resolver and closes the cursor before
     * returning.
     */
    private static int storedPosts() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.withAppendedPath(ProviderContract.contentUri, "ART"), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
