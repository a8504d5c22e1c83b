/*
 * Runs the post editor, ArtEditorPresenter, as real Robolectric activities against the base
 * class's test site. The tests cover loading a stored post, picking categories in
 * CategoriesSelectMaskePresenter, replacing or deleting the featured image through gallery and
 * camera results, and sending the edit. The helpers follow the activity lifecycle around the
 * screens the editor starts: open clicks a button, pauses and stops the editor, and takes the
 * started intent; returnTo restarts the editor, delivers the result and resumes it. Background
 * loads are awaited with waitUntil on a visible effect, and outcomes are read from the site's own
 * list of the user's posts through sitePost. Image widths tell images apart: 8 for the site's
 * image, 4 for the gallery pick and 6 for the camera photo.
 */
package de.zensania.wwclient.editors.arteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.categories.selectmaske.CategoriesSelectMaskePresenter;
import de.zensania.wwclient.dao.ArticleDao;
import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.network.BitmapDownloader;
import de.zensania.wwclient.network.PageFetcher;
import de.zensania.wwclient.parser.PostsResponseParser;
import de.zensania.wwclient.utils.CacheUtils;
import de.zensania.wwclient.utils.WWApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ArtEditorTest extends WWClientTestCase {

    private static ActivityController<ArtEditorPresenter> startEditor(Intent extras) {
        // Extras are copied into an explicit intent, so each test decides whether ARTID is
        // present, which selects editing a stored post or starting a new one.
        Intent intent = new Intent(WWApp.getAppContext(), ArtEditorPresenter.class).putExtras(extras);
        ActivityController<ArtEditorPresenter> controller = Robolectric.buildActivity(ArtEditorPresenter.class, intent).setup();
        Spinner status = (Spinner) controller.get().findViewById(R.id.arteditor_input_post_state);
        // The status spinner gets its adapter only once the editor has loaded its site, so later
        // checks can read the status options.
        waitUntil("the editor's site", () -> status.getAdapter() != null);
        return controller;
    }

    /**
     * Opens the site's list editor, waits until it has linked post 2 (which the post list stored
     * first) to its two categories, and edits that post as its row does.
     */
    private ActivityController<ArtEditorPresenter> editPost2() throws Exception {
        openListEditor(startSite());
        Context context = WWApp.getAppContext();
        // The editor expects the local row id as ARTID, so online post 2 is mapped to its row for
        // the current site.
        long artId = new ArticleDao().findIdByOnlineId(context, 2, siteId);
        // The categories are linked in the background after the list editor opens; without the
        // wait, the editor could show none.
        waitUntil("post 2's categories", () -> new CategoryDao().getByOnlineIds(context, artId).size() == 2);
        return startEditor(new Intent().putExtra("ARTID", artId).putExtra("SITID", siteId));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> options(Activity activity) {
        Spinner status = (Spinner) activity.findViewById(R.id.arteditor_input_post_state);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < status.getCount(); i++) {
            options.add(status.getItemAtPosition(i).toString());
        }
        // The selected position is appended as the last entry, giving strings such as "[Draft,
        // Pending, Published, selected 2]".
        options.add("selected " + status.getSelectedItemPosition());
        return options;
    }

    private static int imageWidth(ImageView image) {
        // Returns 0 while the view is hidden or holds no bitmap, so waiting for a width also waits
        // for the image to become visible.
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static File writeImage(File file, int size, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A square bitmap of the given size; only its width is checked later, to tell which
            // image is shown.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    private static String hint() {
        // Reads the message of the most recent dialog, where the editor and the picker show their
        // hints.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the button; while the screen it starts is open, Android pauses and stops the editor. */
    private static ShadowActivity.IntentForResult open(ActivityController<ArtEditorPresenter> controller, int button) {
        controller.get().findViewById(button).performClick();
        // Without pause and stop, the editor would never be restarted when the result comes back,
        // unlike on a device.
        controller.pause().stop();
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    /** Back from that screen, the editor is restarted, gets the result, then resumes. */
    private static void returnTo(ActivityController<ArtEditorPresenter> controller, ShadowActivity.IntentForResult started,
                                 int resultCode, Intent result) {
        controller.restart();
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, result);
        controller.resume();
    }

    private static void pickFromGallery(ActivityController<ArtEditorPresenter> controller, File picture) {
        ShadowActivity.IntentForResult gallery = open(controller, R.id.arteditor_image_from_gallery);
        // The gallery is started with request code 310, and the picked file's path goes back as
        // the result's data URI.
        assertEquals(310, gallery.requestCode);
        returnTo(controller, gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture.getPath())));
    }

    private static ListView categoryList(Activity picker) {
        return (ListView) picker.findViewById(R.id.categoriesselectmaske_categories_list);
    }

    /** Starts the category picker that the editor asked for, once its list holds the site's ten categories. */
    private static CategoriesSelectMaskePresenter startPicker(ShadowActivity.IntentForResult pick) {
        CategoriesSelectMaskePresenter picker = Robolectric.buildActivity(CategoriesSelectMaskePresenter.class, pick.intent).setup().get();
        ListView list = categoryList(picker);
        // Waits for all ten items and for at least one laid-out row, because clicks go to the
        // child views.
        waitUntil("the site's categories", () -> list.getCount() == 10 && list.getChildCount() > 0);
        return picker;
    }

    private static void apply(Activity picker) {
        ((Toolbar) picker.findViewById(R.id.wwappbar_toolbar)).getMenu().performIdentifierAction(R.id.optionsmenu_apply, 0);
    }

    /** Ticks the picker's rows (all on screen) and applies. */
    private static void pickCategories(ActivityController<ArtEditorPresenter> controller, int... rows) {
        ShadowActivity.IntentForResult pick = open(controller, R.id.arteditor_post_categories_button);
        CategoriesSelectMaskePresenter picker = startPicker(pick);
        for (int row : rows) {
            // Row numbers are child positions, so they match list positions only while the list is
            // scrolled to the top.
            categoryList(picker).getChildAt(row).findViewById(R.id.checked_text_view).performClick();
        }
        apply(picker);
        // The picker's own result code and intent are handed back, whether the user applied or
        // not.
        returnTo(controller, pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The site's copy of the user's post with that title, as its list of the user's posts shows. */
    private Map<String, String> sitePost(String title) throws Exception {
        PostsResponseParser parser = new PostsResponseParser();
        parser.parse(new PageFetcher().fetchPage(site.getUrl()
                + "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=wpc_get_posts_user&offset=0&posts_per_page=-1"));
        JSONArray posts = parser.getPosts();
        for (int i = 0; i < posts.length(); i++) {
            Map<String, String> post = parser.toMap(posts.getJSONObject(i));
            // Returns the first post whose title matches exactly, or null when the site lists
            // none.
            if (post.get("post_title").equals(title)) {
                return post;
            }
        }
        return null;
    }

    private static void send(Activity editor) {
        ((Toolbar) editor.findViewById(R.id.arteditor_toolbar)).getMenu().performIdentifierAction(R.id.arteditor_optionsmenu_send, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadingShowsThePostAndOffersWhatTheSiteGrants() throws Exception {
        ArtEditorPresenter editor = editPost2().get();
        assertEquals("Autumn in the Alps", text(editor, R.id.arteditor_input_title));
        assertEquals("Golden larches, cold mornings and clear views.\nA short report.", text(editor, R.id.arteditor_input_text));
        // Compared as sets, since the test does not fix the order of the comma-joined titles.
        assertEquals(Set.of("Travel", "Europe"), Set.of(text(editor, R.id.arteditor_post_categories_list).split(", ")));
        // Post 2 is published, which selects the third option.
        assertEquals("[Draft, Pending, Published, selected 2]", options(editor).toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.arteditor_image_block).getVisibility());
        ImageView image = (ImageView) editor.findViewById(R.id.arteditor_image_viev);
        // The site's featured image is 8 pixels wide; once it shows, it is cached as a png under
        // the site id and online id 2.
        waitUntil("the featured image", () -> imageWidth(image) == 8);
        assertTrue(new File(CacheUtils.getCacheDir(), "WWC_ART_DETAIL_" + siteId + "_2.png").exists());
        assertEquals(View.GONE, editor.findViewById(R.id.arteditor_image_progress_bar).getVisibility());

        // A new post starts as a draft, with no image to wait for.
        ArtEditorPresenter fresh = startEditor(new Intent().putExtra("SITID", siteId)).get();
        // Only SITID is passed, so there is no stored post and the status starts at position 0.
        assertEquals("[Draft, Pending, Published, selected 0]", options(fresh).toString());
        assertEquals("", text(fresh, R.id.arteditor_input_title));
        assertEquals(View.GONE, fresh.findViewById(R.id.arteditor_image_progress_bar).getVisibility());

        // The contributor may neither publish nor upload; its published post falls back to the
        // first option. Another host name keeps its session apart from the editor's.
        long contributorSite = addSite(site.getUrl().replace("127.0.0.1", "localhost"), "contributor", "secret", 0);
        ContentValues post = new ContentValues();
        post.put("ARTSITID", contributorSite);
        post.put("ARTONLINE_ID", 3);
        // "publish" is an option the contributor is not offered, so the selection falls back to
        // position 0.
        post.put("ARTSTATUS", "publish");
        long artId = new ArticleDao().insertArticle(WWApp.getAppContext(), post);
        ArtEditorPresenter contributor = startEditor(new Intent().putExtra("ARTID", artId).putExtra("SITID", contributorSite)).get();
        assertEquals("[Draft, Pending, selected 0]", options(contributor).toString());
        assertEquals(View.GONE, contributor.findViewById(R.id.arteditor_image_block).getVisibility());
    }

    /** The picker's row at that position, scrolled into view as a user scrolls to it. */
    private static CheckedTextView row(ListView list, int position) {
        // setSelection scrolls the list, and the wait covers the layout pass that brings the row
        // on screen.
        list.setSelection(position);
        waitUntil("row " + position, () -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // Child views exist only for visible rows, so the position is shifted by the first visible
        // one.
        return (CheckedTextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.checked_text_view);
    }

    @Test
    public void categoriesArePickedFromTheSitesTree() throws Exception {
        ActivityController<ArtEditorPresenter> controller = editPost2();
        ArtEditorPresenter editor = controller.get();
        ShadowActivity.IntentForResult pick = open(controller, R.id.arteditor_post_categories_button);
        // The category picker is started with request code 410.
        assertEquals(410, pick.requestCode);
        CategoriesSelectMaskePresenter picker = startPicker(pick);
        ListView list = categoryList(picker);
        // The site has more categories than the screen shows: Europe, checked, is below them.
        assertTrue(list.getChildCount() < 10);
        // Indentation divided by the per-level padding gives the depth, so child rows print as
        // "1.0" and root rows, marked by a visible show_tree_0, print with none.
        float indent = picker.getResources().getDimension(R.dimen.category_padding_left);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View tree = list.getChildAt(i).findViewById(R.id.show_tree);
            CheckedTextView row = (CheckedTextView) list.getChildAt(i).findViewById(R.id.checked_text_view);
            boolean root = list.getChildAt(i).findViewById(R.id.show_tree_0).getVisibility() == View.VISIBLE;
            rows.add((root ? "" : tree.getPaddingLeft() / indent + " ") + row.getText() + (row.isChecked() ? " *" : ""));
        }
        // Only as many expected rows are compared as there are on screen.
        assertEquals(List.of("News", "1.0 Local", "1.0 Sports", "1.0 World", "Recipes", "1.0 Baking", "1.0 Desserts",
                "Travel *", "1.0 Asia", "1.0 Europe *").subList(0, rows.size()), rows);

        // News is ticked, scrolled away and back, and keeps its tick; Apply returns every checked
        // category, Europe below the screen too.
        row(list, 0).performClick();
        // Europe, off screen at first, is checked from the post's own categories once it is
        // scrolled into view.
        assertTrue(row(list, 9).isChecked());
        // News keeps its tick after scrolling to row 9 and back, even though its row view may have
        // been rebuilt.
        assertTrue(row(list, 0).isChecked());
        apply(picker);
        assertTrue(picker.isFinishing());
        returnTo(controller, pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        CategoryDao categories = new CategoryDao();
        List<String> ids = new ArrayList<>();
        // CatidList holds local category ids as strings, which are mapped to titles to compare
        // them.
        for (String id : shadowOf(picker).getResultIntent().getStringArrayListExtra("CatidList")) {
            ids.add(categories.getCategory(editor, Long.parseLong(id)).title);
        }
        assertEquals(Set.of("News", "Travel", "Europe"), Set.copyOf(ids));
        assertEquals(3, ids.size());
        assertEquals(Set.of("News", "Travel", "Europe"), Set.of(text(editor, R.id.arteditor_post_categories_list).split(", ")));

        // None checked: a hint, and the picker stays; Back then leaves without a result.
        pick = open(controller, R.id.arteditor_post_categories_button);
        CategoriesSelectMaskePresenter again = startPicker(pick);
        // Positions 0, 7 and 9 are News, Travel and Europe, the three ticked ones, so these clicks
        // untick them all.
        for (int position : new int[] {0, 7, 9}) {
            row(categoryList(again), position).performClick();
        }
        apply(again);
        assertEquals("Please choose at least one category.", hint());
        assertFalse(again.isFinishing());
        again.findViewById(R.id.wwappbar_toolbarTitleImageBack).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // A cancelled result leaves the editor's categories as they were: News, Travel and Europe.
        returnTo(controller, pick, Activity.RESULT_CANCELED, null);

        // Send posts the categories the editor shows.
        send(editor);
        waitUntil("the save", editor::isFinishing);
        // The site stores its own category ids: News is 1, and Travel and Europe are 2 and 6.
        assertEquals(Set.of("1", "2", "6"), Set.of(sitePost("Autumn in the Alps").get("post_category").split(",")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryAndCameraReplaceTheImageAndDeleteRemovesIt() throws Exception {
        ActivityController<ArtEditorPresenter> controller = editPost2();
        ArtEditorPresenter editor = controller.get();
        ImageView image = (ImageView) editor.findViewById(R.id.arteditor_image_viev);
        waitUntil("the featured image", () -> imageWidth(image) == 8);

        pickFromGallery(controller, writeImage(new File(editor.getFilesDir(), "picked.png"), 4, Bitmap.CompressFormat.PNG));
        waitUntil("the picked image", () -> imageWidth(image) == 4);
        File cachedPng = new File(CacheUtils.getCacheDir(), "WWC_ART_DETAIL_" + siteId + "_2.png");
        assertEquals(4, BitmapFactory.decodeFile(cachedPng.getPath()).getWidth());

        // The camera writes its photo to the file the editor names; it moves into the cache.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Registers a camera activity so that the capture intent resolves to something the editor
        // can start.
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowActivity.IntentForResult capture = open(controller, R.id.arteditor_image_from_camera);
        // The camera is started with request code 210.
        assertEquals(210, capture.requestCode);
        File photo = new File(Environment.getExternalStorageDirectory(), "WWC_ART_DETAIL_" + siteId + "_2.jpg");
        // The photo file lies in external storage and is named like the cached image, ending in
        // .jpg.
        assertEquals(Uri.fromFile(photo), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeImage(photo, 6, Bitmap.CompressFormat.JPEG);
        // An empty result is enough, because the editor reads the photo from the file it named.
        returnTo(controller, capture, Activity.RESULT_OK, new Intent());
        waitUntil("the photo", () -> imageWidth(image) == 6);
        File cachedJpg = new File(CacheUtils.getCacheDir(), photo.getName());
        assertEquals(6, BitmapFactory.decodeFile(cachedJpg.getPath()).getWidth());
        // The photo is moved, not copied, and the earlier png in the cache is removed along with
        // it.
        assertFalse(photo.exists());
        assertFalse(cachedPng.exists());

        editor.findViewById(R.id.arteditor_image_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's confirmation posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, image.getVisibility());
        assertFalse(cachedJpg.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendPostsTheEditToTheSiteAndBackCancels() throws Exception {
        ActivityController<ArtEditorPresenter> controller = editPost2();
        ArtEditorPresenter editor = controller.get();
        ImageView image = (ImageView) editor.findViewById(R.id.arteditor_image_viev);
        waitUntil("the featured image", () -> imageWidth(image) == 8);

        // A new post without categories only gets a hint; back then cancels it.
        ArtEditorPresenter fresh = startEditor(new Intent().putExtra("SITID", siteId)).get();
        send(fresh);
        assertEquals("Please choose at least one category.", hint());
        assertFalse(fresh.isFinishing());
        fresh.findViewById(R.id.arteditor_toolbarTitleImageBack).performClick();
        assertTrue(fresh.isFinishing());
        // The default of true means false can only come from the editor setting SAVED on cancel.
        assertFalse(shadowOf(fresh).getResultIntent().getBooleanExtra("SAVED", true));

        // Post 2 gets a new title and text, then categories, an image and a status, and is sent.
        ((TextView) editor.findViewById(R.id.arteditor_input_title)).setText("Autumn in the Dolomites");
        ((TextView) editor.findViewById(R.id.arteditor_input_text)).setText("Larches.");
        // Row 1 is Local, added to Travel and Europe; on the site these are 4, 2 and 6.
        pickCategories(controller, 1);
        pickFromGallery(controller, writeImage(new File(editor.getFilesDir(), "picked.png"), 4, Bitmap.CompressFormat.PNG));
        waitUntil("the picked image", () -> imageWidth(image) == 4);
        ((Spinner) editor.findViewById(R.id.arteditor_input_post_state)).setSelection(1);
        send(editor);
        waitUntil("the save", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("SAVED", false));
        // The edit keeps online id 2, the same post, not a new one.
        assertEquals(2, shadowOf(editor).getResultIntent().getIntExtra("ARTONLINE_ID", 0));

        Map<String, String> saved = sitePost("Autumn in the Dolomites");
        assertEquals("2", saved.get("ID"));
        assertEquals("Larches.", saved.get("post_content"));
        assertEquals("pending", saved.get("post_status"));
        // The site's ids for Travel, Europe and the added Local category.
        assertEquals(Set.of("2", "4", "6"), Set.of(saved.get("post_category").split(",")));
        // The uploaded image is the 4-pixel-wide gallery picture, not the site's earlier 8-pixel
        // one.
        assertEquals(4, new BitmapDownloader().download(saved.get("featured_image_full")).getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewPostIsSentWithItsPicture() throws Exception {
        openListEditor(startSite());
        ActivityController<ArtEditorPresenter> controller = startEditor(new Intent().putExtra("SITID", siteId));
        ArtEditorPresenter editor = controller.get();
        ImageView image = (ImageView) editor.findViewById(R.id.arteditor_image_viev);
        ((TextView) editor.findViewById(R.id.arteditor_input_title)).setText("Harvest festival");
        ((TextView) editor.findViewById(R.id.arteditor_input_text)).setText("Apples and pears.");
        pickFromGallery(controller, writeImage(new File(editor.getFilesDir(), "picked.png"), 4, Bitmap.CompressFormat.PNG));
        waitUntil("the picked image", () -> imageWidth(image) == 4);
        // Rows 0 and 5 are News and Desserts, which the site stores as 1 and 7.
        pickCategories(controller, 0, 5);
        // The text survives the editor being stopped and restarted around the picker and the
        // gallery.
        assertEquals("Apples and pears.", text(editor, R.id.arteditor_input_text));
        send(editor);
        waitUntil("the save", editor::isFinishing);

        Map<String, String> saved = sitePost("Harvest festival");
        assertEquals("Apples and pears.", saved.get("post_content"));
        // The status was never changed, so the new post goes out as the first option, draft.
        assertEquals("draft", saved.get("post_status"));
        assertEquals(Set.of("1", "7"), Set.of(saved.get("post_category").split(",")));
        assertEquals(4, new BitmapDownloader().download(saved.get("featured_image_full")).getWidth());
    }

    @Test
    public void anImageStateMadeAtRuntimeIsSentByItsValue() throws Exception {
        // The model Site, filled by hand, since savePost is called without any stored site row.
        Site editor = new Site();
        editor.url = startSite();
        editor.login = "editor";
        editor.password = "password";
        startApp();
        Post post = new Post();
        post.onlineId = 2;
        post.title = "Autumn in the Alps";
        post.content = "";
        post.status = "publish";
        post.categoryIds = "2";
        // Equal to the state the editor sets, but not the same object, as a bundle gives it back.
        post.imageState = new String("deleted");
        // The model is driven directly, with no presenter, to check how it sends the image state.
        new ArtEditorModelImpl(null).savePost(post, editor);
        // An empty featured_image_full shows that the site took the state as "deleted" and removed
        // the post's image.
        assertEquals("", sitePost("Autumn in the Alps").get("featured_image_full"));
    }
}
