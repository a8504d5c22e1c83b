/*
 * Saves an edited post to its site. It authenticates with WpAuthenticator and, only when that
 * succeeds, posts the post's fields and image state as a form to the site's admin-ajax endpoint.
 * Nothing is returned to the caller.
 */
package de.zensania.wwclient.editors.arteditor;

import android.app.Activity;

import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.network.HttpRequest;
import de.zensania.wwclient.network.WpAuthenticator;

public class ArtEditorModelImpl implements ArtEditorModel {

    private Activity activity = null;
    private ArtEditorModel.ModelCallback callback = null;

    public ArtEditorModelImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setCallback(ArtEditorModel.ModelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void savePost(Post post, Site site) {

        WpAuthenticator authenticator = new WpAuthenticator();
        // Authentication and the request both run on the calling thread; the presenter calls
        // savePost from a worker thread.
        boolean isAuthenticated = authenticator.authenticate(site);

        if (isAuthenticated) {
            // update values on server;
            HttpRequest request = new HttpRequest();
            request.addFormField("post_title", post.title);
            request.addFormField("post_content", post.content);
            request.addFormField("post_status", post.status);
            request.addFormField("MASKED_FIELD_NAME_ID", String.valueOf(post.onlineId));
            // categoryIds is the comma-joined list of category online ids built by the presenter's
            // syncCategories, for example "4,9".
            request.addFormField("post_category", post.categoryIds);

            // The image state comes from the presenter's onImageStateChanged: "changed" uploads
            // the file at imagePath, "deleted" sends only the flag, and any other value, including
            // null, sends "not_changed".
            if("changed".equals(post.imageState)) {
                request.addFormField("state_image_featured", "changed");
                request.addFileField("file_image_featured", post.imagePath);
            } else if("deleted".equals(post.imageState)) {
                request.addFormField("state_image_featured", "deleted");
            } else {
                request.addFormField("state_image_featured", "not_changed");
            }

            request.addCookies(site.url);
            request.post(site.url + "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=wpc_update_post_user", 3000);
        }
    }
}
