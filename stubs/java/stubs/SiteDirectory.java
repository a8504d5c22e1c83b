/*
 * Serves a fixed list of site entries, read once from JSON state at construction, as paged JSON
 * over HTTP. handle checks the path, action and cmd, then returns entries in stored order under
 * SITELIST, starting at the offset (negatives treated as 0) and taking at most count entries.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the public directory of WordPress sites that SiteFetcher pages through:
 * POST /wp-admin/admin-ajax.php?action=rk_wp_sitelist&cmd=rws_get_list with fields offset, count.
 */
public final class SiteDirectory extends StandInServer
{
  static final String ACTION = "rk_wp_sitelist";

  private static final class Entry
  {
    int id;
    String title, description, url;
    long updated, validUntil;
  }

  private final List<Entry> sites = new ArrayList<>();

  /**
   * State: {"sites":[{"SITID" (int),"SITTITLE","SITDESC","SITURL","SITUPDDAT","SITVALIDDAT" (Unix
   * seconds)}...]}, served in this order. Text is sent as stored (the app URL-decodes it).
   */
  public SiteDirectory(JSONObject state) throws JSONException
  {
    JSONArray list = state.getJSONArray("sites");
    for (int i = 0; i < list.length(); i++)
    {
      JSONObject o = list.getJSONObject(i);
      Entry e = new Entry();
      e.id = o.getInt("SITID");
      e.title = o.getString("SITTITLE");
      e.description = o.optString("SITDESC", "");
      e.url = o.getString("SITURL");
      e.updated = o.getLong("SITUPDDAT");
      e.validUntil = o.getLong("SITVALIDDAT");
      sites.add(e);
    }
  }

  public static SiteDirectory fromJson(String json) throws JSONException
  {
    return new SiteDirectory(new JSONObject(json));
  }

  public static SiteDirectory fromFile(String path) throws IOException, JSONException
  {
    return fromJson(Http.readFile(path));
  }

  /** args: data file, port (default 0). Prints the URL it listens on. */
  public static void main(String[] args) throws Exception
  {
    serve(args, "stubs.SiteDirectory <directory.json> [port]", SiteDirectory::fromFile);
  }

  @Override
  synchronized void handle(HttpExchange ex) throws IOException, JSONException
  {
    if (!ex.getRequestURI().getPath().equals(Http.AJAX_PATH))
    {
      Http.notFound(ex);
      return;
    }
    Map<String, Http.Part> params = Http.params(ex);
    if (!ACTION.equals(Http.text(params, "action")) || !"rws_get_list".equals(Http.text(params, "cmd")))
    {
      Http.text(ex, 400, "0"); // what admin-ajax.php answers for an unknown action
      return;
    }
    Integer offset = Http.integer(params, "offset", 0);
    Integer count = Http.integer(params, "count", 5);
    if (offset == null || count == null)
    {
      Http.json(ex, 400, new JSONObject().put("error", "offset and count must be integers"));
      return;
    }
    JSONArray list = new JSONArray();
    for (int i = Math.max(offset, 0); i < sites.size() && i < (long) Math.max(offset, 0) + count; i++)
    {
      Entry e = sites.get(i);
      list.put(new JSONObject()
          .put("SITID", e.id)
          .put("SITTITLE", e.title)
          .put("SITDESC", e.description)
          .put("SITURL", e.url)
          .put("SITUPDDAT", e.updated)
          .put("SITVALIDDAT", e.validUntil));
    }
    Http.json(ex, 200, new JSONObject().put("SITELIST", list));
  }
}
