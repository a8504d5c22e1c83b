/*
 * Fetches a site's categories and the logged-in user's posts page by page, stores them in the ART
 * table and reports to the attached callback. refresh, loadPage and syncRemote run the fetch on
 * the caller's thread, while markSaved starts a thread of its own. All fetching goes through the
 * synchronized storePage, which hands each parsed post to storePost. attachView must run first,
 * because the posted runnables use the callback without a null check.
 */
package de.zensania.wwclient.editors.artlisteditor;

import android.app.Activity;
import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

import de.zensania.wwclient.dao.ArticleCategoryDao;
import de.zensania.wwclient.dao.ArticleDao;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.network.PageFetcher;
import de.zensania.wwclient.parser.CategoryParser;
import de.zensania.wwclient.parser.PostsResponseParser;
import de.zensania.wwclient.utils.AppUtils;

/**
 * Keeps the stored posts of the logged-in user of one site in step with the site. Every callback
 * is posted to the UI thread, since the presenter calls in from worker threads.
 */
public class ArtListModelImpl implements ArtListModel {

  /**
   * Together with the offset, this sets the slice: offset 20 asks for the ten posts after the
   * first twenty.
   */
  private static final int PAGE_SIZE = 10;

  /**
   * Keys of a parsed post and the ART columns they are stored in.
   */
  private static final String[][] POST_COLUMNS = {
      {"ID", "ARTONLINE_ID"}, {"post_title", "ARTTITLE"}, {"post_content", "ARTTEXT"},
      {"post_status", "ARTSTATUS"}, {"post_author", "ARTAUTHOR_ID"},
      {"post_author_name", "ARTAUTHOR_NAME"}, {"post_author_login", "ARTAUTHOR_LOGIN"},
      {"post_date", "ARTONLINE_NEUDAT"}, {"post_modified", "ARTONLINE_AENDAT"},
      {"featured_image_thumbnail", "ARTIMAGE_THUMBNAIL"}, {"featured_image_medium", "ARTIMAGE_MEDIUM"},
      {"featured_image_large", "ARTIMAGE_LARGE"}, {"featured_image_full", "ARTIMAGE_FULL"}};

  private Activity activity = null;
  private ArtListCallback callback = null;

  public ArtListModelImpl(Activity activity) {
    this.activity = activity;
  }

  /**
   * Stores one post of the site: inserted when its online id is new, else updated, and linked to
   * its categories.
   */
  private void storePost(long siteId, Map<String, String> post) {
    // Every mapped key is put even when the parsed map lacks it, so on update a missing key writes
    // null over the stored value.
    ContentValues values = new ContentValues();
    for (String[] column : POST_COLUMNS) {
      values.put(column[1], post.get(column[0]));
    }
    values.put("ARTSITID", siteId);
    // ARTAENDAT is renewed on every store, while ARTNEUDAT below is set only on insert, so an
    // update keeps the first store time.
    values.put("ARTAENDAT", AppUtils.currentTimeSeconds());
    ArticleDao dao = new ArticleDao();
    // The post's ID must parse as an int, and a result of 0 is taken to mean that this site has no
    // row for that online id yet.
    long articleId = dao.findIdByOnlineId(activity, Integer.parseInt(post.get("ID")), siteId);
    if (articleId == 0) {
      values.put("ARTNEUDAT", AppUtils.currentTimeSeconds());
      articleId = dao.insertArticle(activity, values);
    } else {
      dao.updateArticle(activity, values, articleId);
    }
    // A post without post_category leaves its category links untouched.
    String categoryIds = post.get("post_category");
    if (categoryIds != null) {
      new ArticleCategoryDao().setCategories(activity, categoryIds, articleId);
    }
  }

  /**
   * Stores the site's categories and the page of the user's posts that starts at offset. The
   * presenter's threads call in at once (refresh and the first page load), so one stores at a time.
   *
   * @return the number of posts on that page, or -1 when the site could not be reached
   */
  private synchronized int storePage(Site site, int offset) {
    // Both requests finish before anything is stored, so if either fails nothing is written and -1
    // is returned.
    PageFetcher fetcher = new PageFetcher();
    String api = site.url + "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=";
    String categories = fetcher.fetchPage(api + "wpc_get_categories");
    String posts = fetcher.fetchPage(api + "wpc_get_posts_user&offset=" + offset + "&posts_per_page=" + PAGE_SIZE);
    if (AppUtils.isNullOrEmpty(categories) || AppUtils.isNullOrEmpty(posts)) {
      return -1;
    }
    // Categories are saved before any post is linked to them, and a category reply that fails to
    // parse does not stop the posts.
    CategoryParser categoryParser = new CategoryParser(site.id);
    if (categoryParser.parse(categories)) {
      categoryParser.saveCategories(activity);
    }
    PostsResponseParser parser = new PostsResponseParser();
    parser.parse(posts);
    JSONArray list = parser.getPosts();
    // A post that fails to read as JSON is skipped, but it still counts in the returned length.
    for (int i = 0; i < list.length(); i++) {
      try {
        storePost(site.id, parser.toMap(list.getJSONObject(i)));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return list.length();
  }

  private int storePage(long siteId, int offset) {
    return storePage(new SiteStore().findById(activity, siteId), offset);
  }

  @Override
  public void refresh(long siteId) {
    final Site site = new SiteStore().findById(activity, siteId);
    // Only a failed first page shows the refresh button; a successful one does not hide it.
    new PageFetcher().login(site);
    activity.runOnUiThread(new Runnable() {
      public void run() {
        callback.setUser(site);
      }
    });
    if (storePage(site, 0) < 0) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          callback.showRefreshButton(true);
        }
      });
    }
  }

  /**
   * totalItems serves as the offset, so with 20 rows shown the next page starts at offset 20; a
   * failure (-1) also leaves the loading flag set.
   */
  @Override
  public void loadPage(long siteId, int totalItems) {
    // An empty page leaves the loading flag set, as there is nothing more to load.
    if (storePage(siteId, totalItems) > 0) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          callback.setLoadingMore(false);
        }
      });
    }
  }

  /**
   * Called from the UI thread, so the fetch runs on a worker thread.
   */
  @Override
  public void markSaved(long articleId, final long siteId) {
    // Refetches the first page from the site, and the callback is not told when this ends.
    new Thread(new Runnable() {
      public void run() {
        storePage(siteId, 0);
      }
    }).start();
  }

  @Override
  public void attachView(ArtListCallback value) {
    this.callback = value;
  }

  @Override
  public void syncRemote(long siteId) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        callback.showRefreshing(true);
      }
    });
    // The spinner is stopped either way, and the refresh button is shown only when the page could
    // not be fetched.
    final boolean failed = storePage(siteId, 0) < 0;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        callback.showRefreshing(false);
        callback.showRefreshButton(failed);
      }
    });
  }
}
