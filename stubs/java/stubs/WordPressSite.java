package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for one self-hosted WordPress site running the app's server plugin:
 * /wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=... (see shared/protocol.md), plus
 * /images/&lt;postId&gt;.&lt;ext&gt; serving featured images. State comes from JSON; changes stay in memory.
 */
public final class WordPressSite extends StandInServer
{
  public static final String SESSION_COOKIE = "wwc_session";
  static final String ACTION = "exec_wp_android_client";
  static final String IMAGES_PATH = "/images/";
  /**
   * Only draft, pending and publish are accepted, in the data file and in updates. WordPress also
   * has private, future and trash, which this stub refuses.
   */
  private static final Set<String> STATUSES = Set.of("draft", "pending", "publish");

  private static final class User
  {
    int id;
    String login, password, displayName, nicename;
    /**
     * Capabilities are a flat per-user map. WordPress derives most of a user's capabilities from
     * their roles, which this stub does not model.
     */
    final Map<String, Boolean> capabilities = new LinkedHashMap<>();

    boolean can(String capability)
    {
      return Boolean.TRUE.equals(capabilities.get(capability));
    }
  }

  private static final class Category
  {
    int id, parent;
    String name, description;
  }

  private static final class Post
  {
    int id;
    String author, title, content, status;
    long date, modified;
    List<Integer> categories = new ArrayList<>();
    byte[] image;
    String imageExt;
  }

  private static final Comparator<Post> NEWEST_FIRST =
      Comparator.comparingLong((Post p) -> p.date).thenComparingInt(p -> p.id).reversed();

  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<Integer, Category> categories = new LinkedHashMap<>();
  private final Map<Integer, Post> posts = new TreeMap<>();
  private final Map<String, String> sessions = new HashMap<>(); // token -> login
  private final SecureRandom random = new SecureRandom();
  private int nextPostId = 1;

  /**
   * State: {"users":[{"id","login","password","display_name","nicename","capabilities":{cap:bool}}],
   * "categories":[{"id","name","description","parent"}], "posts":[{"id","author" (login),"title",
   * "content","status","date","modified" (Unix seconds),"categories":[ids],"image" (base64, optional)}]}
   */
  public WordPressSite(JSONObject state) throws JSONException
  {
    JSONArray u = state.optJSONArray("users");
    for (int i = 0; u != null && i < u.length(); i++)
    {
      JSONObject o = u.getJSONObject(i);
      User user = new User();
      user.id = o.optInt("id", i + 1);
      user.login = o.getString("login");
      user.password = o.getString("password");
      user.displayName = o.optString("display_name", user.login);
      user.nicename = o.optString("nicename", user.login);
      JSONObject caps = o.optJSONObject("capabilities");
      for (Iterator<String> k = caps == null ? null : caps.keys(); k != null && k.hasNext(); )
      {
        String cap = k.next();
        user.capabilities.put(cap, caps.getBoolean(cap));
      }
      users.put(user.login, user);
    }
    JSONArray c = state.optJSONArray("categories");
    for (int i = 0; c != null && i < c.length(); i++)
    {
      JSONObject o = c.getJSONObject(i);
      Category cat = new Category();
      cat.id = o.getInt("id");
      cat.name = o.getString("name");
      cat.description = o.optString("description", "");
      cat.parent = o.optInt("parent", 0);
      categories.put(cat.id, cat);
    }
    for (Category cat : categories.values())
    {
      if (cat.parent != 0 && !categories.containsKey(cat.parent))
      {
        throw new JSONException("category " + cat.id + ": unknown parent " + cat.parent);
      }
      path(cat); // rejects cycles
    }
    JSONArray p = state.optJSONArray("posts");
    for (int i = 0; p != null && i < p.length(); i++)
    {
      JSONObject o = p.getJSONObject(i);
      Post post = new Post();
      post.id = o.getInt("id");
      post.author = o.getString("author");
      if (!users.containsKey(post.author))
      {
        throw new JSONException("post " + post.id + ": unknown author " + post.author);
      }
      post.title = o.optString("title", "");
      post.content = o.optString("content", "");
      post.status = o.optString("status", "draft");
      if (!STATUSES.contains(post.status))
      {
        throw new JSONException("post " + post.id + ": bad status " + post.status);
      }
      post.date = o.getLong("date");
      post.modified = o.optLong("modified", post.date);
      JSONArray ids = o.optJSONArray("categories");
      for (int j = 0; ids != null && j < ids.length(); j++)
      {
        if (!categories.containsKey(ids.getInt(j)))
        {
          throw new JSONException("post " + post.id + ": unknown category " + ids.getInt(j));
        }
        post.categories.add(ids.getInt(j));
      }
      String image = o.optString("image", "");
      if (!image.isEmpty())
      {
        post.image = Base64.getMimeDecoder().decode(image);
        post.imageExt = imageExtension(post.image, null);
      }
      posts.put(post.id, post);
      nextPostId = Math.max(nextPostId, post.id + 1);
    }
  }

  public static WordPressSite fromJson(String json) throws JSONException
  {
    return new WordPressSite(new JSONObject(json));
  }

  public static WordPressSite fromFile(String path) throws IOException, JSONException
  {
    return fromJson(Http.readFile(path));
  }

  /** args: data file, port (default 0). Prints the URL it listens on. */
  public static void main(String[] args) throws Exception
  {
    serve(args, "stubs.WordPressSite <site.json> [port]", WordPressSite::fromFile);
  }

  @Override
  synchronized void handle(HttpExchange ex) throws IOException, JSONException
  {
    String path = ex.getRequestURI().getPath();
    if (path.equals(Http.AJAX_PATH))
    {
      ajax(ex);
    }
    else if (path.startsWith(IMAGES_PATH))
    {
      image(ex, path.substring(IMAGES_PATH.length()));
    }
    else
    {
      Http.notFound(ex);
    }
  }

  private void ajax(HttpExchange ex) throws IOException, JSONException
  {
    Map<String, Http.Part> params = Http.params(ex);
    String cmd = Http.text(params, "cmd");
    if (!ACTION.equals(Http.text(params, "action")) || cmd == null)
    {
      Http.text(ex, 400, "0"); // what admin-ajax.php answers for an unknown action
      return;
    }
    switch (cmd)
    {
      case "wpc_ping":
        Http.json(ex, 200, new JSONObject().put("response", "wpc_pong"));
        break;
      case "wpc_login":
        login(ex, params);
        break;
      case "wpc_check_user":
        checkUser(ex);
        break;
      case "wpc_get_posts_guest":
        guestPosts(ex, params);
        break;
      case "wpc_get_posts_user":
        userPosts(ex, params);
        break;
      case "wpc_get_categories":
        categoryList(ex);
        break;
      case "wpc_update_post_user":
        updatePost(ex, params);
        break;
      default:
        Http.text(ex, 400, "0");
    }
  }

  private void login(HttpExchange ex, Map<String, Http.Part> params) throws IOException, JSONException
  {
    String auth = Http.text(params, "USER_AUTH");
    User user = null;
    if (auth != null)
    {
      try
      {
        String decoded = new String(Base64.getMimeDecoder().decode(auth.trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        User candidate = colon > 0 ? users.get(decoded.substring(0, colon)) : null;
        if (candidate != null && candidate.password.equals(decoded.substring(colon + 1)))
        {
          user = candidate;
        }
      }
      catch (IllegalArgumentException ignored)
      {
        // not Base64: no login
      }
    }
    if (user == null)
    {
      Http.json(ex, 200, new JSONObject().put("loggedin", "0"));
      return;
    }
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuilder token = new StringBuilder();
    for (byte b : bytes)
    {
      token.append(String.format("%02x", b));
    }
    sessions.put(token.toString(), user.login);
    // No Max-Age/Expires: java.net.HttpCookie then keeps it as a version-0 cookie (name=value).
    ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
    Http.json(ex, 200, new JSONObject().put("loggedin", "1"));
  }

  /**
   * The session user, from the first well-formed SESSION_COOKIE=value among the "; "-separated
   * pairs of the Cookie header(s).
   */
  private User sessionUser(HttpExchange ex)
  {
    List<String> headers = ex.getRequestHeaders().get("Cookie");
    for (String header : headers == null ? List.<String>of() : headers)
    {
      for (String piece : header.split(";"))
      {
        String s = piece.trim();
        int eq = s.indexOf('=');
        if (eq <= 0 || !s.substring(0, eq).trim().equals(SESSION_COOKIE))
        {
          continue;
        }
        String value = s.substring(eq + 1).trim();
        if (!value.matches("[A-Za-z0-9]+"))
        {
          continue;
        }
        String login = sessions.get(value);
        return login == null ? null : users.get(login);
      }
    }
    return null;
  }

  private void checkUser(HttpExchange ex) throws IOException, JSONException
  {
    User user = sessionUser(ex);
    JSONObject answer = new JSONObject().put("loggedin", user == null ? "0" : "1");
    if (user != null)
    {
      JSONObject caps = new JSONObject();
      for (Map.Entry<String, Boolean> cap : user.capabilities.entrySet())
      {
        caps.put(cap.getKey(), cap.getValue().booleanValue());
      }
      answer.put("capabilities", caps);
    }
    Http.json(ex, 200, answer);
  }

  private void guestPosts(HttpExchange ex, Map<String, Http.Part> params) throws IOException, JSONException
  {
    List<Post> list = new ArrayList<>();
    for (Post post : posts.values())
    {
      if (post.status.equals("publish"))
      {
        list.add(post);
      }
    }
    JSONArray answer = page(ex, params, list, false);
    if (answer != null)
    {
      Http.json(ex, 200, answer);
    }
  }

  private void userPosts(HttpExchange ex, Map<String, Http.Part> params) throws IOException, JSONException
  {
    User user = sessionUser(ex);
    List<Post> list = new ArrayList<>();
    for (Post post : posts.values())
    {
      if (user != null && post.author.equals(user.login))
      {
        list.add(post);
      }
    }
    JSONArray answer = page(ex, params, list, true);
    if (answer != null)
    {
      Http.json(ex, 200, new JSONObject().put("posts", answer));
    }
  }

  /** Newest first, then offset / posts_per_page (default 10, -1 = all); null after a 400. */
  private JSONArray page(HttpExchange ex, Map<String, Http.Part> params, List<Post> list,
      boolean withCategories) throws IOException, JSONException
  {
    Integer offset = Http.integer(params, "offset", 0);
    Integer perPage = Http.integer(params, "posts_per_page", 10);
    if (offset == null || perPage == null)
    {
      Http.json(ex, 400, new JSONObject().put("error", "offset and posts_per_page must be integers"));
      return null;
    }
    list.sort(NEWEST_FIRST);
    int from = Math.max(offset, 0);
    int count = perPage < 0 ? list.size() : perPage == 0 ? 10 : perPage;
    JSONArray answer = new JSONArray();
    for (int i = from; i < list.size() && i - from < count; i++)
    {
      answer.put(postJson(ex, list.get(i), withCategories));
    }
    return answer;
  }

  private JSONObject postJson(HttpExchange ex, Post post, boolean withCategories) throws JSONException
  {
    User author = users.get(post.author);
    String image = "";
    if (post.image != null)
    {
      String host = ex.getRequestHeaders().getFirst("Host");
      String base = host != null && !host.isEmpty() ? "http://" + host : getUrl();
      // All four sizes point at the same unscaled upload under /images/. WordPress keeps uploads
      // under wp-content/uploads and serves resized copies for the smaller sizes.
      image = base + IMAGES_PATH + post.id + "." + post.imageExt;
    }
    JSONObject o = new JSONObject()
        .put("ID", post.id)
        .put("post_title", enc(post.title))
        .put("post_content", enc(post.content))
        .put("post_date", post.date)
        .put("post_modified", post.modified)
        .put("post_status", enc(post.status))
        .put("post_author", author.id)
        .put("post_author_display_name", enc(author.displayName))
        .put("post_author_user_nicename", enc(author.nicename))
        .put("post_author_user_login", enc(author.login))
        .put("featured_image_thumbnail", enc(image))
        .put("featured_image_medium", enc(image))
        .put("featured_image_large", enc(image))
        .put("featured_image_full", enc(image));
    if (withCategories)
    {
      StringBuilder ids = new StringBuilder();
      for (int id : post.categories)
      {
        ids.append(ids.length() == 0 ? "" : ",").append(id);
      }
      o.put("post_category", enc(ids.toString()));
    }
    return o;
  }

  private void categoryList(HttpExchange ex) throws IOException, JSONException
  {
    // sort_string: per level the 4-digit rank among siblings (by name, then id), dash-joined, so
    // that string order lists each parent right before its children: "0001" < "0001-0000" < "0002".
    Map<Integer, List<Category>> children = new HashMap<>();
    for (Category cat : categories.values())
    {
      children.computeIfAbsent(cat.parent, k -> new ArrayList<>()).add(cat);
    }
    Map<Integer, Integer> rank = new HashMap<>();
    for (List<Category> siblings : children.values())
    {
      siblings.sort(Comparator.comparing((Category c) -> c.name.toLowerCase(Locale.ROOT)).thenComparingInt(c -> c.id));
      for (int i = 0; i < siblings.size(); i++)
      {
        rank.put(siblings.get(i).id, i);
      }
    }
    JSONArray list = new JSONArray();
    for (Category cat : categories.values())
    {
      StringBuilder sort = new StringBuilder();
      for (Category step : path(cat))
      {
        sort.append(sort.length() == 0 ? "" : "-").append(String.format("%04d", rank.get(step.id)));
      }
      // The chain starts at the roots' parent 0 ("0-1-4"): the app's picker counts a root as "0-1".
      StringBuilder ids = new StringBuilder("0");
      for (Category step : path(cat))
      {
        ids.append(ids.length() == 0 ? "" : "-").append(step.id);
      }
      list.put(new JSONObject()
          .put("cat_ID", cat.id)
          .put("cat_name", enc(cat.name))
          .put("category_description", enc(cat.description))
          .put("category_parent", cat.parent)
          .put("path_string", enc(ids.toString()))
          .put("sort_string", enc(sort.toString())));
    }
    Http.json(ex, 200, new JSONObject().put("kategories", list));
  }

  /** The chain from the root category down to cat. */
  private List<Category> path(Category cat) throws JSONException
  {
    List<Category> chain = new ArrayList<>();
    for (Category c = cat; c != null; c = c.parent == 0 ? null : categories.get(c.parent))
    {
      if (chain.contains(c))
      {
        throw new JSONException("category cycle at " + c.id);
      }
      chain.add(0, c);
    }
    return chain;
  }

  /**
   * Creates (MASKED_FIELD_NAME_ID 0) or updates the session user's own post. Capability rule: the
   * status asked for decides: "publish" needs publish_posts, "draft" and "pending" need edit_posts
   * (so a contributor may save drafts/pending posts but not publish). Nothing is changed unless
   * every check passes. Refusals: 403 (no session, missing capability, someone else's post),
   * 404 (unknown id), 400 (bad field); each with {"error":...}.
   */
  private void updatePost(HttpExchange ex, Map<String, Http.Part> params) throws IOException, JSONException
  {
    User user = sessionUser(ex);
    if (user == null)
    {
      Http.json(ex, 403, new JSONObject().put("error", "not_logged_in"));
      return;
    }
    Integer id = Http.integer(params, "MASKED_FIELD_NAME_ID", 0);
    if (id == null || id < 0)
    {
      Http.json(ex, 400, new JSONObject().put("error", "bad MASKED_FIELD_NAME_ID"));
      return;
    }
    Post existing = id == 0 ? null : posts.get(id);
    if (id != 0 && existing == null)
    {
      Http.json(ex, 404, new JSONObject().put("error", "no_such_post"));
      return;
    }
    if (existing != null && !existing.author.equals(user.login))
    {
      Http.json(ex, 403, new JSONObject().put("error", "not_your_post"));
      return;
    }
    String status = Http.text(params, "post_status");
    if (status == null || status.trim().isEmpty())
    {
      status = existing == null ? "draft" : existing.status;
    }
    status = status.trim();
    if (!STATUSES.contains(status))
    {
      Http.json(ex, 400, new JSONObject().put("error", "bad post_status"));
      return;
    }
    String capability = status.equals("publish") ? "publish_posts" : "edit_posts";
    if (!user.can(capability))
    {
      Http.json(ex, 403, new JSONObject().put("error", "missing_capability").put("capability", capability));
      return;
    }
    String categoryField = Http.text(params, "post_category");
    Set<Integer> categoryIds = new LinkedHashSet<>();
    for (String s : categoryField == null ? new String[0] : categoryField.split(","))
    {
      try
      {
        int cid = Integer.parseInt(s.trim());
        if (!categories.containsKey(cid))
        {
          throw new NumberFormatException();
        }
        categoryIds.add(cid);
      }
      catch (NumberFormatException e)
      {
        if (!s.trim().isEmpty())
        {
          Http.json(ex, 400, new JSONObject().put("error", "unknown category " + s.trim()));
          return;
        }
      }
    }
    String imageState = Http.text(params, "state_image_featured");
    Http.Part file = params.get("file_image_featured");
    if ("changed".equals(imageState) && (file == null || file.data.length == 0))
    {
      Http.json(ex, 400, new JSONObject().put("error", "state_image_featured=changed without file_image_featured"));
      return;
    }

    long now = System.currentTimeMillis() / 1000;
    Post post = existing;
    if (post == null)
    {
      post = new Post();
      // IDs here count posts only, starting one past the highest loaded id. In WordPress, pages,
      // attachments and revisions share the same ID sequence, so new post IDs there can skip
      // numbers.
      post.id = nextPostId++;
      post.author = user.login;
      post.title = "";
      post.content = "";
      post.date = now;
      posts.put(post.id, post);
    }
    String title = Http.text(params, "post_title");
    String content = Http.text(params, "post_content");
    post.title = title != null ? title : post.title;
    post.content = content != null ? content : post.content;
    post.status = status;
    if (categoryField != null || existing == null)
    {
      // A new post sent without categories keeps an empty list, whereas WordPress would file it
      // under the default category.
      post.categories = new ArrayList<>(categoryIds);
    }
    if ("changed".equals(imageState))
    {
      post.image = file.data;
      post.imageExt = imageExtension(file.data, file.filename);
    }
    else if ("deleted".equals(imageState))
    {
      post.image = null;
      post.imageExt = null;
    }
    post.modified = now;
    Http.json(ex, 200, postJson(ex, post, true));
  }

  private void image(HttpExchange ex, String name) throws IOException
  {
    int dot = name.lastIndexOf('.');
    Post post = null;
    if (dot > 0 && name.substring(0, dot).matches("[0-9]{1,9}"))
    {
      post = posts.get(Integer.parseInt(name.substring(0, dot)));
    }
    if (post == null || post.image == null || !name.substring(dot + 1).equalsIgnoreCase(post.imageExt)
        || !(ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD")))
    {
      Http.notFound(ex);
      return;
    }
    String ext = post.imageExt;
    String type = ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg"
        : ext.equals("gif") ? "image/gif" : ext.equals("webp") ? "image/webp" : "application/octet-stream";
    ex.getRequestBody().readAllBytes();
    Http.send(ex, 200, type, post.image);
  }

  /** From the magic bytes; else the uploaded file name's extension; else "bin". */
  private static String imageExtension(byte[] data, String filename)
  {
    if (data.length >= 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
    {
      return "png";
    }
    if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff)
    {
      return "jpg";
    }
    if (data.length >= 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8')
    {
      return "gif";
    }
    if (data.length >= 12 && new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
        && new String(data, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP"))
    {
      return "webp";
    }
    int dot = filename == null ? -1 : filename.lastIndexOf('.');
    String ext = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
    return ext.matches("[a-z0-9]{1,5}") ? ext : "bin";
  }

  private static String enc(String s)
  {
    try
    {
      return URLEncoder.encode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
