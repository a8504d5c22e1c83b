/*
 * Defines the contract between the editor fragment and its presenter. The view offers setters for
 * the form, the status spinner, categories and image, plus collectPost to read the form back into
 * a post. The nested listener receives every click and onViewReady, answers canDeletePost, and
 * tracks the image state through onImageStateChanged.
 */
package de.zensania.wwclient.editors.arteditor;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;

import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.utils.NavEntry;

public interface ArtEditorView {
    // Public interface methodes
    public interface ArtEditorViewListener {
        public void onPickImage();
        public void onPickCategories();
        public void onTakePhoto();
        public void onDeleteImage();
        public void onDeletePost();
        public boolean canDeletePost();
        public void onImageStateChanged(String imageState);
        public void onViewReady();
        public void onCancel();
        public void onSave();
    }

    public Fragment getFragment();
    public void setStatusOptions(ArrayAdapter<NavEntry> adapter, int selectedIndex);
    public void loadThumbnail(Post post);
    /**
     * deleteAfter is true for a camera shot and false for a gallery pick.
     */
    public void replaceImage(Post post, boolean deleteAfter);
    public void setTitleText(String titleText);
    public void setImageBlockVisible(boolean visible);
    public void setListener(ArtEditorViewListener listener);
    public Toolbar getToolbar();
    public void collectPost(Post post);
    public void setProgressVisible(boolean visible);
    public void setContentText(String text);
    public void setImageVisible(boolean visible);
    public void setCategoriesText(String joinedCategories);
    public boolean isImageBlockVisible();


}
