/*
 * Activity that drives the article editor: it installs ArtEditorFragment as its content, loads the
 * site and post, fills the view and answers its clicks. onCreate reads ARTID and SITID from the
 * intent and calls replaceFragment. The fragment's onActivityCreated then calls onViewReady, and
 * loadPost assigns post on the UI thread while a worker thread loads and authenticates the site
 * before refreshView runs. post, site and categories are shared by all handlers, and image picks
 * and category choices come back through onActivityResult under request codes 310, 210 and 410.
 * onSave requires at least one category, copies the form into post, saves it through the model on
 * a worker thread, then finishes with result extras.
 */
package de.zensania.wwclient.editors.arteditor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;

import de.zensania.wwclient.AppConstants;
import de.zensania.wwclient.R;
import de.zensania.wwclient.categories.selectmaske.CategoriesSelectMaskePresenter;
import de.zensania.wwclient.dao.ArticleDao;
import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.model.Category;
import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.network.WpAuthenticator;
import de.zensania.wwclient.permissions.PermissionChecker;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.utils.NavEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArtEditorPresenter extends AppCompatActivity
        implements ArtEditorModel.ModelCallback, ArtEditorView.ArtEditorViewListener {

    /**
     * Local ids from the starting intent; an artId of 0 means a new article, and a siteId of 0
     * means no site is loaded.
     */
    private long artId = 0;
    private long siteId = 0;

    private ArtEditorView view = null;
    private ArtEditorModel editor = null;
    private PermissionChecker permissionChecker = null;

    private Site site = null;
    private Post post = null;
    /**
     * Selected categories; null until refreshView loads them for the post or a selection returns
     * under request 410, where they are keyed by category id.
     */
    Map<Long, Category> categories = null;

    /**
     * Returns the index of the last entry whose name equals post.status, or 0 when none matches.
     * With draft, pending, publish and status "publish", it gives 2. post.status must not be null.
     */
    private int indexOfStatus(List<NavEntry> list) {
        int r = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().contentEquals(post.status)) {
                r = i;
            }
        }
        return r;
    }

    /**
     * Joins the category titles in the map's iteration order with ", ": titles News and Art give
     * "News, Art", and an empty map gives an empty string.
     */
    private String joinCategoryNames(Map<Long, Category> cats) {

        String categoryList = "";

        for (Map.Entry<Long, Category> entry : cats.entrySet()) {
            Category cat = entry.getValue();
            if(categoryList.length()>0) {
                categoryList += ", ";
            }
            categoryList += cat.title;
        }
        return categoryList;
    }

    /**
     * Builds the spinner choices from the site's capabilities: edit_posts adds draft and pending,
     * and edit_published_posts adds publish. Each NavEntry's name is the status value sent to the
     * server, and its second argument is the localized label, so a user with only edit_posts gets
     * two entries.
     */
    private List<NavEntry> buildStatusOptions(Site site) {

        List<NavEntry> statusOptions = new ArrayList<>();

        NavEntry draft = new NavEntry("draft",
                getResources().getString(R.string.post_type_draft));
        NavEntry pending = new NavEntry("pending",
                getResources().getString(R.string.post_type_pending));
        NavEntry publish = new NavEntry("publish",
                getResources().getString(R.string.post_type_publish));

        if (permissionChecker.hasCapability(site, "edit_posts")) {
            statusOptions.add(draft);
        }
        if (permissionChecker.hasCapability(site, "edit_posts")) {
            statusOptions.add(pending);
        }
        if (permissionChecker.hasCapability(site, "edit_published_posts")) {
            statusOptions.add(publish);
        }
        return statusOptions;
    }

    /**
     * Deletes the post's local image and thumbnail files. With callView true, as used by the
     * delete dialog, it also hides the image and sets the state to "deleted". With false, as used
     * before a new image replaces the old one, only the files go.
     */
    private void deleteImage(boolean callView) {
        // local path, taken before the image state resets it
        File imageFile = post.imagePath != null ? new File(post.imagePath) : null;
        File thumbFile = post.thumbnailPath != null ? new File(post.thumbnailPath) : null;

        if(view != null && callView) {
            view.setImageVisible(false);
            this.onImageStateChanged("deleted");
        }

        if(imageFile != null && imageFile.exists()) { imageFile.delete(); }
        if(thumbFile != null && thumbFile.exists()) { thumbFile.delete(); }
    }

    /**
     * Fills the view only once both the view and the site exist; it runs on the UI thread after
     * loadPost's worker thread has loaded the site.
     */
    private void refreshView() {

        if(view != null && site != null) {
            List<NavEntry> statusOptions = buildStatusOptions(site);

            ArrayAdapter<NavEntry> dataAdapter = new ArrayAdapter<>( this, R.layout.title_spinner_item, statusOptions);
            dataAdapter.setDropDownViewResource(R.layout.title_spinner_item);

            int currentStatus = 0;
            if (statusOptions != null) {
                currentStatus = indexOfStatus(statusOptions);
            }
            view.setStatusOptions(dataAdapter, currentStatus);

            // setup image section
            if (permissionChecker.canUpload(site, post)) {
                view.setImageBlockVisible(true);
            } else {
                view.setImageBlockVisible(false);
            }

            CategoryDao dao = new CategoryDao();
            // Categories are read from storage only when none are held yet, so a selection already
            // returned under request 410 is kept.
            if(categories == null) {
                categories = dao.getByOnlineIds(this, post.id);
            }
            String joinedCategories = joinCategoryNames(categories);
            view.setCategoriesText(joinedCategories);

            // Only a stored post (id above 0) has a title, content and thumbnail to show; a new
            // draft just hides the progress bar.
            if (post != null && post.id > 0) {
                // set title
                view.setTitleText(post.title);
                view.setContentText(post.content);
                // load thumbnail
                if (view.isImageBlockVisible() == true) {
                    view.loadThumbnail(post);
                }
            } else {
                // No stored article: hide the progress bar
                view.setProgressVisible(false);
            }
        }
    }

    /**
     * Loads the site on a worker thread and the post on the calling UI thread. Because refreshView
     * is posted back with runOnUiThread while this method is still running on the UI thread, post
     * is assigned before refreshView reads it.
     */
    private void loadPost() {
        // Get site
        if(siteId > 0) {
            new Thread() {
                private ArtEditorPresenter presenter;

                // Hands the activity to the thread, which passes it to SiteStore.findById.
                Thread withPresenter(ArtEditorPresenter presenter) {
                    this.presenter = presenter;
                    return this;
                }

                @Override
                public void run() {
                    SiteStore siteStore = new SiteStore();
                    site = siteStore.findById(presenter, siteId);
                    // set authtoken
                    WpAuthenticator auth = new WpAuthenticator();
                    auth.authenticate(site);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshView();
                        }
                    });
                }
            }.withPresenter(this).start();
        }
        // Get post object
        if(artId > 0) {
            ArticleDao dao = new ArticleDao();
            this.post = dao.getArticle(this, artId);
        } else {
            // A new article starts as an empty post in draft status, so indexOfStatus selects the
            // draft entry when it is offered.
            this.post = new Post();
            this.post.status = "draft";
        }
    }

    // Join the online ids of the selected categories into the post's category field
    private void syncCategories() {
        // Leaves categoryIds untouched when nothing is selected; otherwise it rebuilds the value
        // from the online ids, so online ids 4 and 9 give "4,9".
        if (categories != null && categories.size() > 0) {
            post.categoryIds = "";
            for (Map.Entry<Long, Category> entry : categories.entrySet()) {
                if (post.categoryIds.length() > 0) {
                    post.categoryIds += ",";
                }
                int oid = entry.getValue().onlineId;
                post.categoryIds += String.valueOf(oid);
            }
        }
    }

    /**
     * Installs the editor fragment into the container with the given id, registering this activity
     * as its listener first so the fragment's clicks and onViewReady reach it. The model and
     * permission checker are created here too, so this must run before onViewReady and refreshView
     * use them.
     */
    public void replaceFragment(int anchor) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if(view == null) {
            view = new ArtEditorFragment();
        }
        if(view != null) {
            view.setListener(this);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(anchor, view.getFragment());
            fragmentTransaction.commit();
        }

        // add model / log
        if(editor == null) {
            editor = new ArtEditorModelImpl(this);
            editor.setCallback(this);
        }
        permissionChecker = new PermissionChecker();
    }

    /**
     * Records the image state set by the view or by the delete dialog. For "changed", both paths
     * are pointed at cache paths with the prefixes WWC_ART_DETAIL_ and WWC_ART_. "deleted" clears
     * both paths, and any other value only stores the state; the state must not be null.
     */
    @Override
    public void onImageStateChanged(String imageState) {
        post.imageState = imageState;
        if(post.imageState.contentEquals("changed")) {
            // determine cache folder and image file path
            String imageExtension = post.imagePath.substring(post.imagePath.lastIndexOf(".")+1).toLowerCase();
            String thumbnailExtension = post.thumbnailPath.substring(post.thumbnailPath.lastIndexOf(".")+1).toLowerCase();
            if(Arrays.asList(AppConstants.ImageTypes.imageExtensions).contains(imageExtension)==false) {
                imageExtension = "jpg";
            }
            if(Arrays.asList(AppConstants.ImageTypes.imageExtensions).contains(thumbnailExtension)==false) {
                thumbnailExtension = "jpg";
            }
            String imageFileLocalPath = AppUtils.getCachedFilePath("WWC_ART_DETAIL_", post.siteId, post.onlineId, imageExtension);
            String thumbnailFileLocalPath = AppUtils.getCachedFilePath("WWC_ART_", post.siteId, post.onlineId, thumbnailExtension);
            // update post
            post.imagePath = imageFileLocalPath;
            post.thumbnailPath = thumbnailFileLocalPath;
        } else if(post.imageState.contentEquals("deleted")) {
            post.imagePath = null;
            post.thumbnailPath = null;
        }
    }

    /**
     * Called by the fragment from onActivityCreated, once its widgets exist.
     */
    @Override
    public void onViewReady() {
        loadPost();
        if(view != null ) {
            // hand the view's toolbar to the activity
            setSupportActionBar(view.getToolbar());
        }
    }

    @Override
    public void onCancel() {
        // A cancel still returns RESULT_OK; the caller tells it apart from a save because SAVED is
        // false and ARTONLINE_ID is 0.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ARTONLINE_ID", 0);
        returnIntent.putExtra("SAVED", false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onSave() {

        // A post is never saved without a category: the dialog asks for one and nothing else
        // happens.
        if(categories == null || categories.size() == 0) {
            AppUtils.showDialog(this, R.string.ww_category, R.string.arteditor_choose_category);
            return;
        }

        // Categories are copied into post before the form fields; collectPost then sets status,
        // title and content.
        syncCategories();
        // set post object from view
        if(view != null) {
            view.collectPost(post);
        }
        // show progress
        final ProgressDialog progressDialog = ProgressDialog.show(
                this,
                "",
                getResources().getString(R.string.saving_dialog_text));

        // The model authenticates and sends an HTTP request, which Android does not allow on the
        // UI thread, so it runs here on a worker thread. The result intent carries the post's
        // online id and SAVED true, and the activity finishes once savePost returns.
        if(editor != null) {
            new Thread() {
                private ProgressDialog progressDialog = null;
                Thread withDialog(ProgressDialog progressDialog) {
                    this.progressDialog = progressDialog;
                    return this;
                }
                @Override
                public void run() {
                    editor.savePost(post, site);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ARTONLINE_ID", post.onlineId);
                    returnIntent.putExtra("SAVED", true);
                    setResult(RESULT_OK, returnIntent);
                    progressDialog.dismiss();
                    finish();
                }
            }.withDialog(progressDialog).start();
        }
    }

    @Override
    public boolean canDeletePost() {
        // Checks against the current site and post, which stay null until loadPost and its worker
        // thread have run.
        PermissionChecker permMan = new PermissionChecker();
        return permMan.canDelete(site, post);
    }

    @Override
    public void onDeletePost() {
    }

    @Override
    public void onPickCategories() {
        // Opens the category picker with the article and site ids and the current selection's
        // local ids as strings; the choice comes back under request code 410 with the same
        // CatidList key.
        Intent i = new Intent(this, CategoriesSelectMaskePresenter.class);
        i.putExtra("ARTID", artId);
        i.putExtra("SITID", siteId);
        ArrayList<String> catIdList = new ArrayList<>();
        if(categories != null && categories.size()>0) {
            for (Map.Entry<Long, Category> entry : categories.entrySet()) {
                catIdList.add(String.valueOf(entry.getValue().id));
            }
        }
        i.putStringArrayListExtra("CatidList", catIdList);
        startActivityForResult(i, 410);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // cancel if back button pressed and no data is available
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                // For a gallery pick, the old local files are removed without touching the view.
                // Both paths then point at the picked file, which the view loads with deleteAfter
                // false.
                case 310:
                    // get path from media gallery
                    Uri selectedImage = data.getData();
                    String picturePath = AppUtils.getFilePathFromUri(this, selectedImage);
                    // delete existing image
                    deleteImage(false);
                    post.imagePath = picturePath;
                    post.thumbnailPath = picturePath;
                    if (view != null) {
                        view.replaceImage(post, false);
                    }
                    break;
                // For a camera shot, the photo is looked up under the same external-storage name
                // that onTakePhoto passed as EXTRA_OUTPUT; if the camera wrote nothing there, the
                // post stays as it was.
                case 210:
                    // get file from expected location
                    String fileNameCamera = AppUtils.buildFileName("WWC_ART_DETAIL_", post.siteId, post.onlineId, "jpg");
                    String camImagePath = Environment.getExternalStorageDirectory() + File.separator + fileNameCamera;
                    File f = new File(camImagePath);
                    if (f.exists()) {
                        // delete existing image
                        deleteImage(false);
                        post.imagePath = camImagePath;
                        post.thumbnailPath = camImagePath;
                        if (view != null) {
                            view.replaceImage(post, true);
                        }
                    }
                    break;
                case 410:
                    // An empty selection keeps the previous categories. Otherwise each returned id
                    // is parsed as a long, and its category is loaded and stored under its id.
                    ArrayList<String> selectedCategoryIDs = data.getExtras().getStringArrayList("CatidList");
                    CategoryDao dao = new CategoryDao();
                    if (selectedCategoryIDs.size() > 0) {
                        categories = new android.support.v4.util.ArrayMap<>();
                        for (String id : selectedCategoryIDs) {
                            Category cat = dao.getCategory(this, Long.parseLong(id));
                            categories.put(cat.id, cat);
                        }
                        if (view != null) {
                            view.setCategoriesText(joinCategoryNames(categories));
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get fragment data
        Intent i = this.getIntent();
        artId = i.getLongExtra("ARTID", 0);
        siteId = i.getLongExtra("SITID", 0);
        // android.R.id.content makes the fragment fill the activity's content area without a
        // layout of its own.
        replaceFragment(android.R.id.content);
    }

    @Override
    public void onTakePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        String fileName = AppUtils.buildFileName("WWC_ART_DETAIL_", post.siteId, post.onlineId, "jpg");
        String path = Environment.getExternalStorageDirectory() + File.separator + fileName;
        File f = new File(path);
        Uri uri = Uri.fromFile(f);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Without an app that handles the capture intent, nothing starts and no result comes back.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 210);
        }
    }

    @Override
    public void onPickImage() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , 310);
    }

    @Override
    public void onDeleteImage() {

        // Asks for confirmation; only the yes button deletes the files and marks the image as
        // deleted.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ArtEditorPresenter.this);
        builder.setTitle(R.string.arteditor_alert_delete_title);
        builder.setMessage(R.string.arteditor_alert_delete);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteImage(true);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
