/*
 * Checks in isolation the pieces the list editor relies on: PermissionChecker's mapping from post
 * status to capability, the article-to-category link table, category upserts scoped by site, and
 * PostsResponseParser's decoding. Small helpers build inputs with only the fields a case needs,
 * and the database-backed DAOs all go through the app context from WWApp.
 */
package de.zensania.wwclient.editors.artlisteditor;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.dao.ArticleCategoryDao;
import de.zensania.wwclient.dao.ArticleDao;
import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.parser.PostsResponseParser;
import de.zensania.wwclient.permissions.PermissionChecker;
import de.zensania.wwclient.utils.WWApp;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the article list editor rests on. */
public class ArtListRulesTest extends WWClientTestCase {

    /**
     * Builds a Post with only a status, the one field that varies across the permission cases.
     */
    private static Post post(String status) {
        Post post = new Post();
        post.status = status;
        return post;
    }

    /**
     * Builds category values keyed by site and online id, the pair that save treats as the
     * identity of a category.
     */
    private static ContentValues category(long siteId, int onlineId, String title) {
        ContentValues values = new ContentValues();
        values.put("CATSITID", siteId);
        values.put("CATONLINE_ID", onlineId);
        values.put("CATTITLE", title);
        return values;
    }

    @Test
    public void permissionCheckerMapsTheStatusToTheCapability() {
        PermissionChecker checker = new PermissionChecker();
        Site site = new Site();
        site.capabilities.put("edit_posts", true);
        site.capabilities.put("upload_files", false);
        site.capabilities.put("delete_posts", true);
        site.capabilities.put("delete_published_posts", true);
        // A missing key, a false value, no site and no name all deny.
        assertTrue(checker.hasCapability(site, "edit_posts"));
        assertFalse(checker.hasCapability(site, "edit_published_posts"));
        assertFalse(checker.hasCapability(site, "upload_files"));
        assertFalse(checker.hasCapability(null, "edit_posts"));
        assertFalse(checker.hasCapability(site, ""));

        // Drafts and pending posts need only edit_posts, and a null post counts as a new one that
        // edit_posts allows; publish needs edit_published_posts, which is granted only further
        // down.
        assertTrue(checker.canEdit(site, post("draft")));
        assertTrue(checker.canEdit(site, post("pending")));
        assertFalse(checker.canEdit(site, post("publish")));
        assertFalse(checker.canEdit(site, post("private")));
        assertTrue(checker.canEdit(site, null));
        // With delete_posts and delete_published_posts, both draft and published posts may be
        // deleted, but a null post never can.
        assertTrue(checker.canDelete(site, post("draft")));
        assertTrue(checker.canDelete(site, post("publish")));
        assertFalse(checker.canDelete(site, null));
        // upload_files is false, so uploads are denied for every post, a new one included.
        assertFalse(checker.canUpload(site, post("draft")));
        assertFalse(checker.canUpload(site, null));

        // Granting edit_published_posts and upload_files and dropping delete_published_posts flips
        // the published cases: editing passes, deleting fails, and uploads pass for new, pending
        // and published posts but not private ones.
        site.capabilities.put("edit_published_posts", true);
        site.capabilities.put("upload_files", true);
        site.capabilities.remove("delete_published_posts");
        assertTrue(checker.canEdit(site, post("publish")));
        assertFalse(checker.canDelete(site, post("publish")));
        assertTrue(checker.canUpload(site, post("pending")));
        assertTrue(checker.canUpload(site, post("publish")));
        assertTrue(checker.canUpload(site, null));
        assertFalse(checker.canUpload(site, post("private")));
    }

    @Test
    public void setCategoriesAddsDropsStaleLinksAndIgnoresBlanks() {
        Context context = WWApp.getAppContext();
        ArticleCategoryDao dao = new ArticleCategoryDao();
        // Entries are trimmed, empty ones skipped and duplicates stored once: " 1, 4 ,," gives 1
        // and 4, then "4,7,7" replaces that with 4 and 7, dropping the stale link to 1.
        dao.setCategories(context, " 1, 4 ,,", 5);
        assertEquals(asList(1L, 4L), dao.getCategoryIds(context, 5));
        dao.setCategories(context, "4,7,7", 5);
        assertEquals(asList(4L, 7L), dao.getCategoryIds(context, 5));
        // An empty list or no article changes nothing.
        dao.setCategories(context, "", 5);
        dao.setCategories(context, "1", 0);
        assertEquals(asList(4L, 7L), dao.getCategoryIds(context, 5));
        // Article 0 has no links at all.
        assertEquals(asList(), dao.getCategoryIds(context, 0));
    }

    @Test
    public void categoryDaoUpsertsBySiteAndOnlineIdAndScopesBySite() {
        Context context = WWApp.getAppContext();
        CategoryDao dao = new CategoryDao();
        // save upserts by site and online id: saving site 7 with online id 4 again returns the
        // first row's id and updates its title, while the same online id on site 8 is a separate
        // row.
        long local = dao.save(context, category(7, 4, "Local"));
        dao.save(context, category(7, 5, "World"));
        long otherSite = dao.save(context, category(8, 4, "Lokal"));
        assertEquals(local, dao.save(context, category(7, 4, "Local news")));
        assertEquals("Local news", dao.getCategory(context, local).title);
        assertTrue(otherSite != local);

        // An article of site 7 linked to online id 4 gets that site's category only.
        ContentValues article = new ContentValues();
        article.put("ARTSITID", 7);
        long articleId = new ArticleDao().insertArticle(context, article);
        new ArticleCategoryDao().setCategories(context, "4", articleId);
        // The article's stored online id 4 resolves only to the category of the article's own
        // site, so site 8's row with that online id is not returned.
        assertEquals(singleton(local), dao.getByOnlineIds(context, articleId).keySet());

        // removeMissing keeps the listed categories of the site and leaves other sites alone.
        dao.removeMissing(context, new ArrayList<>(asList(local)), 7);
        // World is not in the kept list, so it is removed from site 7, while site 8's category
        // survives.
        assertEquals(singleton(local), dao.getBySiteId(context, 7).keySet());
        assertEquals(singleton(otherSite), dao.getBySiteId(context, 8).keySet());
    }

    @Test
    public void postsResponseParserDecodesEveryFieldAndPicksTheAuthorName() throws Exception {
        PostsResponseParser parser = new PostsResponseParser();
        // Empty text, invalid JSON, an error object and an empty posts array all count as failure.
        assertFalse(parser.parse(""));
        assertFalse(parser.parse("not json"));
        assertFalse(parser.parse("{\"error\":\"not_logged_in\"}"));
        assertFalse(parser.parse("{\"posts\":[]}"));
        // The values arrive URL-encoded, and the assertions below give their decoded forms.
        assertTrue(parser.parse("{\"posts\":[{\"ID\":7,\"post_title\":\"Caf%C3%A9+%26+more\","
                + "\"post_content\":\"%3Cp%3Ea%3C%2Fp%3E%0D%0A%0A%0Ab\",\"post_author_user_nicename\":\"erika\","
                + "\"post_author_display_name\":\"Erika+Editor\",\"post_author_user_login\":\"editor\","
                + "\"post_category\":\"1%2C4\",\"guid\":\"x\"}]}"));
        // toMap renames the author fields to post_author_name and post_author_login, prefers the
        // display name, and drops fields it does not map, such as guid.
        Map<String, String> post = parser.toMap(parser.getPosts().getJSONObject(0));
        assertEquals("7", post.get("ID"));
        assertEquals("Café & more", post.get("post_title"));
        assertEquals("a\nb", post.get("post_content"));
        assertEquals("Erika Editor", post.get("post_author_name"));
        assertEquals("editor", post.get("post_author_login"));
        assertEquals("1,4", post.get("post_category"));
        assertFalse(post.containsKey("guid"));
        // Without a display name the nicename stands in.
        JSONObject nicenameOnly = new JSONObject().put("post_author_user_nicename", "erika").put("post_author_display_name", "");
        assertEquals("erika", parser.toMap(nicenameOnly).get("post_author_name"));
    }
}
