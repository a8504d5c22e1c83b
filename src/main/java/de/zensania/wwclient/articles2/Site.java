/*
 * Holds one site's connection data and paging state; PostSyncPresenter keeps each site twice, an
 * original and a clone whose offset counts the posts already read.
 */
package de.zensania.wwclient.articles2;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class Site implements Cloneable
{
    public long id = 0;
    public String url = null;
    public String title = null;
    public String login = null;
    public String password = null;
    /**
     * Sites with finished set are skipped by PostFetcher's collect methods.
     */
    public boolean finished = false;
    public boolean active = false;
    public int offset = 0;
    public TreeSet<Post> posts = new TreeSet<>();
    public Map<String, Boolean> permissions = new HashMap<>();
    private Activity activity = null;

    /**
     * super.clone is a shallow copy, sharing posts, permissions and strings with the original; the
     * catch cannot run since the class implements Cloneable.
     */
    public Object clone()
    {
        Object o = null;
        try
        {
            o = super.clone();
        }
        catch(CloneNotSupportedException e)
        {
        }
        return o;
    }
}
