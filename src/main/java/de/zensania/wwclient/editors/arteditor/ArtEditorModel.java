/*
 * Saves a post to a site and holds a callback; ModelCallback declares no methods.
 */
package de.zensania.wwclient.editors.arteditor;

import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.model.Site;

public interface ArtEditorModel {
    public void setCallback(ModelCallback callback);
    public void savePost(Post post, Site site);
    public interface ModelCallback {
    }
}
