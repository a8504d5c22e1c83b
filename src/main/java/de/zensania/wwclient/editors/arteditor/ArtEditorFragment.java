/*
 * Hosts the article editor screen: it inflates the form, forwards every button and menu click to
 * the listener set through setListener, and lets that listener fill the fields and read them back.
 * Each handler checks the listener at click time and does nothing while none is set. Images are
 * fetched with BitmapDownloadTask into a cache path built from the post's site and online ids.
 * Each successful load is reported back as the image state "changed". onActivityCreated tells the
 * listener that the widgets exist.
 */
package de.zensania.wwclient.editors.arteditor;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.zensania.wwclient.AppConstants;
import de.zensania.wwclient.R;
import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.utils.BitmapDownloadTask;
import de.zensania.wwclient.utils.NavEntry;

import java.io.File;
import java.util.Arrays;

public class ArtEditorFragment extends Fragment implements ArtEditorView, BitmapDownloadTask.BitmapListener {

    /**
     * Set by setListener; every callback below is skipped while it is null, so the fragment can
     * exist before its presenter is attached.
     */
    private ArtEditorViewListener presenter = null;

    private CoordinatorLayout rootLayout = null;
    private EditText titleInput = null;
    private EditText contentInput = null;
    private TextView categoriesText = null;
    private Button categoriesButton = null;

    private ImageView toolbarBackImage = null;
    private Toolbar toolbar = null;
    private Spinner statusSpinner = null;
    private ProgressBar progressBar = null;
    private ImageView imageView = null;
    private ImageButton cameraButton = null;
    private ImageButton galleryButton = null;
    private ImageButton deleteImageButton = null;
    private LinearLayout imageBlock = null;

    @Override
    public Fragment getFragment() {
        return this;
    }

    // inflate the editor layout and wire the buttons to the presenter
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would give the view a second parent.
        rootLayout = (CoordinatorLayout)inflater.inflate(R.layout.arteditor_editor, container, false);
        // text input
        titleInput = (EditText) rootLayout.findViewById(R.id.arteditor_input_title);
        contentInput = (EditText) rootLayout.findViewById(R.id.arteditor_input_text);
        categoriesText = (TextView) rootLayout.findViewById(R.id.arteditor_post_categories_list);
        categoriesButton = (Button) rootLayout.findViewById(R.id.arteditor_post_categories_button);
        // ui elements
        toolbarBackImage = (ImageView)rootLayout.findViewById(R.id.arteditor_toolbarTitleImageBack);
        toolbar = (Toolbar)rootLayout.findViewById(R.id.arteditor_toolbar);
        statusSpinner = (Spinner)rootLayout.findViewById(R.id.arteditor_input_post_state);
        progressBar = (ProgressBar)rootLayout.findViewById(R.id.arteditor_image_progress_bar);
        imageView = (ImageView)rootLayout.findViewById(R.id.arteditor_image_viev);
        cameraButton = (ImageButton)rootLayout.findViewById(R.id.arteditor_image_from_camera);
        galleryButton = (ImageButton)rootLayout.findViewById(R.id.arteditor_image_from_gallery);
        deleteImageButton = (ImageButton)rootLayout.findViewById(R.id.arteditor_image_delete);
        imageBlock = (LinearLayout) rootLayout.findViewById(R.id.arteditor_image_block);
        // set ui values
        toolbar.setTitle("");
        // The back image in the toolbar acts as cancel.
        toolbarBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.onCancel();
                }
            }
        });
        // The camera, gallery and delete buttons only report the click; the presenter starts the
        // activity or dialog and later calls replaceImage or setImageVisible.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.onTakePhoto();
                }
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.onPickImage();
                }
            }
        });
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.onDeleteImage();
                }
            }
        });
        // choose categories
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.onPickCategories();
                }
            }
        });
        return rootLayout;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        progressBar.setVisibility(View.GONE);
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            if(presenter != null) {
                // This is reported even for the first thumbnail from loadThumbnail; the presenter
                // then rewrites the post's image and thumbnail paths to the cache locations.
                presenter.onImageStateChanged("changed");
            }
        }
    }

    // enable the options menu
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    // inflate the options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.arteditor_optionsmenu, menu);
        if(presenter != null && presenter.canDeletePost()) {
            menu.findItem(R.id.arteditor_optionsmenu_delete);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setStatusOptions(ArrayAdapter<NavEntry> adapter, int selectedIndex) {
        // set values
        statusSpinner.setAdapter(adapter);
        // A negative index keeps the spinner's default first entry; the presenter passes 0 when
        // the post's status is not in the list.
        if(selectedIndex >= 0) {
            statusSpinner.setSelection(selectedIndex);
        }
    }

    @Override
    public void loadThumbnail(Post post) {
        // There is nothing to fetch without an image path, so only the progress bar is hidden and
        // the image view keeps its state.
        if(AppUtils.isNullOrEmpty(post.imagePath)) {
            // hide progress bar
            progressBar.setVisibility(View.GONE);
        } else {
            // show progress bar
            progressBar.setVisibility(View.VISIBLE);
            // load bitmap and cache it
            BitmapDownloadTask bdt = new BitmapDownloadTask();
            bdt.setListener(this);
            // The extension is the text after the last dot, lowercased: "photos/a.JPG" gives
            // "jpg". With no dot, lastIndexOf returns -1, so the whole path is taken.
            String ext = post.imagePath.substring(post.imagePath.lastIndexOf(".")+1).toLowerCase();
            // The cache path is keyed by site id, online id and extension, so loadThumbnail and
            // replaceImage write to the same file for the same post when the extensions match.
            String savePath = AppUtils.getCachedFilePath("WWC_ART_DETAIL_", post.siteId, post.onlineId, ext);
            // From Honeycomb on, plain execute runs AsyncTasks one after another on a single
            // thread; the thread pool lets this download run beside other tasks.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                bdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post.imagePath, savePath);
            } else {
                bdt.execute(post.imagePath , savePath);
            }
        }
    }

    @Override
    public void replaceImage(Post post, boolean isFromCamera) {
        // load bitmap async
        if(AppUtils.isNullOrEmpty(post.imagePath)) {
            // hide progress bar
            progressBar.setVisibility(View.GONE);
        } else {
            // show progress bar
            progressBar.setVisibility(View.VISIBLE);
            // hide image view
            imageView.setVisibility(View.GONE);
            // load bitmap and cache it
            BitmapDownloadTask bdt = new BitmapDownloadTask();
            bdt.setListener(this);
            // isFromCamera is true for the camera result and false for a gallery pick, as passed
            // by the presenter's onActivityResult.
            bdt.setDeleteAfter(isFromCamera);
            String ext = post.imagePath.substring(post.imagePath.lastIndexOf(".")+1).toLowerCase();
            // A source whose suffix is not a known image extension, such as a path without a dot,
            // is saved as png, and the task's extension check is turned off.
            if(Arrays.asList(AppConstants.ImageTypes.imageExtensions).contains(ext)==false) {
                bdt.setCheckExtension(false);
                ext = "png";
            }
            String savePath = AppUtils.getCachedFilePath("WWC_ART_DETAIL_", post.siteId, post.onlineId, ext);
            // Delete image if exists
            File imgFile =  new File(savePath);
            if(imgFile.exists()) {
                imgFile.delete();
            }
            // download to path
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                bdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post.imagePath, savePath);
            } else {
                bdt.execute(post.imagePath , savePath);
            }
        }
    }


    @Override
    public void setListener(ArtEditorViewListener listener) {
        presenter = listener;
    }

    @Override
    public void setTitleText(String titleText) {
        titleInput.setText(titleText);
    }

    @Override
    public void setImageBlockVisible(boolean visible) {
        if(visible == true) {
            imageBlock.setVisibility(View.VISIBLE);
        } else {
            imageBlock.setVisibility(View.GONE);
        }
    }

    // handle options menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both known items still fall through to the superclass call below, so its result is what
        // this method returns.
        switch (item.getItemId()){
            case R.id.arteditor_optionsmenu_delete:
                if(presenter != null) {
                    presenter.onDeletePost();
                }
                break;
            case R.id.arteditor_optionsmenu_send:
                if(presenter != null) {
                    presenter.onSave();
                }
                break;
            default:
                // if we got here, the user's action was not recognized.
                // invoke the superclass to handle it.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if(visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Copies status, title and content into the given post; image and category fields are left to
     * the presenter.
     */
    @Override
    public void collectPost(Post post) {
        // post status
        NavEntry navEntry = (NavEntry)statusSpinner.getItemAtPosition(statusSpinner.getSelectedItemPosition());
        // post object values
        post.status = navEntry.getName();
        post.title = titleInput.getText().toString();
        post.content = contentInput.getText().toString();
    }

    @Override
    public void setCategoriesText(String categoriesText) {
        this.categoriesText.setText(categoriesText);
    }

    @Override
    public boolean isImageBlockVisible() {
        // Only VISIBLE counts as shown; both GONE and INVISIBLE count as hidden.
        return imageBlock.getVisibility()==View.VISIBLE;
    }

    @Override
    public void setContentText(String text) {
        contentInput.setText(text);
    }

    @Override
    public void setImageVisible(boolean visible) {
        if(visible == true) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    // tell the presenter once, when the view has been created, that the view is ready
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onViewReady is sent before super, once the widgets from onCreateView exist, so the
        // presenter can load the post and make the toolbar its action bar.
        if(presenter != null) {
            presenter.onViewReady(); }
        super.onActivityCreated(savedInstanceState);
    }
}
