/*
 * Downloads post lists from each site's admin-ajax endpoint, parses the JSON into Post objects and
 * merges them into a TreeSet owned by the caller. The collect methods ask each unfinished site for
 * five posts at that site's current offset. fetchPosts turns each JSON element into a map and then
 * a Post via parsePost. Requests run on the calling thread; PostSyncPresenter calls them from
 * background threads.
 */
package de.zensania.wwclient.articles2;

import java.net.URLConnection;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.zensania.wwclient.network.HttpRequest;
import de.zensania.wwclient.parser.PostListParser;

public class PostFetcher
{

    /**
     * Numeric fields use Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException, which leaves fetchPosts because only JSONException is caught there.
     * String fields are null when their key is absent.
     */
    private Post parsePost(long siteId, Map<String, String> postData)
    {
        Post post = new Post(siteId);
        post.postDate = Integer.parseInt(postData.get("post_date"));
        post.postId = Integer.parseInt(postData.get("ID"));
        post.siteId = siteId;
        post.title = postData.get("post_title");
        post.content = postData.get("post_content");
        post.thumbnailUrl = postData.get("featured_image_thumbnail");
        post.fullImageUrl = postData.get("featured_image_full");
        post.modifiedDate = Integer.parseInt(postData.get("post_modified"));
        post.authorId = Integer.parseInt(postData.get("post_author"));
        post.authorName = postData.get("post_author_name");
        post.authorLogin = postData.get("post_author_login");
        post.status = postData.get("post_status");

        return post;
    }

    /**
     * postsPerPage is sent as posts_per_page and site.offset as the paging offset. A null connection after
     * the 3000 ms timeout leaves posts unchanged.
     */
    private void fetchPosts(Site site, TreeSet<Post> posts, int postsPerPage)
    {
        PostListParser parser = null;
        // site.offset is the paging copy's stored post count for newer fetches and 0 for full
        // syncs from PostSyncPresenter's sites map.
        String remoteUrl = site.url + "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=wpc_get_posts_guest&offset=" + site.offset + "&posts_per_page=" + postsPerPage;
        HttpRequest request = new HttpRequest();
        URLConnection urlConnection = request.open(remoteUrl, 3000);
        if (urlConnection != null)
        {
            String jsonData = request.readResponse(urlConnection);
            parser = new PostListParser();
            // When parse returns false the response is dropped and posts stays unchanged.
            if(parser.parse(jsonData))
            {
                JSONArray posts_array = parser.getPosts();
                for (int i = 0; i < posts_array.length(); i++)
                {
                    JSONObject jsonPost;
                    Map<String, String> postData;
                    // A JSONException skips only that element; the remaining posts are still
                    // processed.
                    try
                    {
                        jsonPost = (JSONObject) posts_array.get(i);
                        postData = parser.toMap(jsonPost);
                        Post post = parsePost(site.id, postData);
                        post.extras = null;

                        // TreeSet decides membership with Post's ordering, not equals, so posts
                        // that compare equal count as duplicates.
                        if (!posts.contains(post))
                        {
                            posts.add(post);
                        }
                    }
                    catch (JSONException e)
                    {
                    }
                }
            }

        }
    }

    /**
     * Both collect methods fill and return the same set they were given; sites whose finished flag
     * is set send no request.
     */
    public TreeSet<Post> collectPendingPosts(Map<Long, Site> sites, TreeSet<Post> posts)
    {
        for(Map.Entry<Long, Site> entry : sites.entrySet())
        {
            Site site = entry.getValue();
            if (!site.finished)
            {
                fetchPosts(site, posts, 5);
            }
        }
        return posts;
    }

    public TreeSet<Post> collectAllPosts(Map<Long, Site> sites, TreeSet<Post> posts)
    {
        for(Map.Entry<Long, Site> entry : sites.entrySet())
        {
            Site site = entry.getValue();
            if (!site.finished)
            {
                fetchPosts(site, posts, 5);
            }
        }
        return posts;
    }
}
