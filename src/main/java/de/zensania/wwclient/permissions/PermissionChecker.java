/*
 * Decides whether the user may edit, delete or upload for a post on a site by turning the post's
 * status into a capability name and looking that name up in the site's capability map. canEdit,
 * canDelete and canUpload each test the status against "draft", "pending" and "publish" and then
 * call hasCapability; any other status gives false. canEdit and canUpload fall back to the plain
 * capability when the post is null, while canDelete returns false.
 */
package de.zensania.wwclient.permissions;

import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.model.Site;

public class PermissionChecker {

    public boolean canEdit(Site site, Post post) {
        boolean result = false;
        String capability = "edit_posts";
        if (post != null) {
            // contentEquals is called on post.status, so a post whose status is null throws a
            // NullPointerException here.
            if (post.status.contentEquals("draft") && hasCapability(site, capability)) {
                result = true;
            }
            if (post.status.contentEquals("pending") && hasCapability(site, capability)) {
                result = true;
            }
            // Published posts need the separate "edit_published_posts" capability, while drafts
            // and pending posts need only "edit_posts".
            if (post.status.contentEquals("publish") && hasCapability(site, "edit_published_posts")) {
                result = true;
            }
        } else {
            if (hasCapability(site, capability)) {
                result = true;
            }
        }
        return result;
    }

    public boolean hasCapability(Site site, String capability) {
        // A null site or an empty capability name gives false; a null capability name would throw
        // on length().
        if (site == null || capability.length() == 0) {
            return false;
        }
        // The key must be present and map to true, so a capability stored as false denies; the
        // containsKey check comes first, so get is not called for an absent key.
        return site.capabilities.containsKey(capability) && site.capabilities.get(capability);
    }

    public boolean canDelete(Site site, Post post) {
        boolean result = false;
        String capability = "delete_posts";
        if (post != null) {
            if (post.status.contentEquals("draft") && hasCapability(site, capability)) {
                result = true;
            }
            if (post.status.contentEquals("pending") && hasCapability(site, capability)) {
                result = true;
            }
            // Deleting a published post needs "delete_published_posts", not "delete_posts".
            if (post.status.contentEquals("publish") && hasCapability(site, "delete_published_posts")) {
                result = true;
            }
        }
        return result;
    }

    public boolean canUpload(Site site, Post post) {
        boolean result = false;
        String capability = "upload_files";
        if (post != null) {
            if (post.status.contentEquals("draft") && hasCapability(site, capability)) {
                result = true;
            }
            if (post.status.contentEquals("pending") && hasCapability(site, capability)) {
                result = true;
            }
            // Uploads use "upload_files" for all three statuses, so status only matters by being
            // one of the three.
            if (post.status.contentEquals("publish") && hasCapability(site, capability)) {
                result = true;
            }
        } else {
            if (hasCapability(site, capability)) {
                result = true;
            }
        }
        return result;
    }
}
