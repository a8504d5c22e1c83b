/*
 * Holds one fetched post with its dates, author, image links and extra fields, and defines how
 * posts sort in ordered collections.
 */
package de.zensania.wwclient.articles2;

import java.util.Map;

/**
 * A published post as fetched from a site. Sets of posts are ordered newest postDate first; two
 * posts are the same only with the same site and post id.
 */
public class Post implements Comparable<Post>
{
    public int postId = 0;
    public long siteId = 0;
    public int postDate = 0;
    public int modifiedDate = 0;
    public String title = null;
    public String content = null;
    public String thumbnailUrl = null;
    public String fullImageUrl = null;
    public int authorId = 0;
    public String authorName = null;
    public String authorLogin = null;
    public String status = null;
    public Map<String, String> extras = null;

    public Post(long siteId)
    {
        this.siteId = siteId;
    }

    @Override
    public int compareTo(Post other)
    {
        // Identity is checked before dates, so the same post seen twice with different dates still
        // compares equal and a sorted set keeps one copy.
        if (siteId == other.siteId && postId == other.postId)
            return 0;
        // The larger postDate sorts first: 200 against 100 returns -1. Ties fall to siteId and
        // then to postId, so two different posts never compare equal.
        if (postDate != other.postDate)
            return other.postDate < postDate ? -1 : 1;
        if (siteId != other.siteId)
            return siteId < other.siteId ? -1 : 1;
        return postId < other.postId ? -1 : 1;
    }
}
