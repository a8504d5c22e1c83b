/*
 * Checks the rules under the post editor, mostly without its screens. The tests cover how
 * onImageStateChanged moves changed images into the cache under fixed names, how HttpRequest
 * builds a multipart POST that the test site stores and echoes back, how WpAuthenticator rejects
 * missing credentials and records granted capabilities, and which Cookie header session checks
 * carry. The network tests call startApp before their requests and talk either to the base class's
 * startSite site or to a local HttpServer built in the test. The site helper fills the three Site
 * fields these tests use.
 */
package de.zensania.wwclient.editors.arteditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.model.Post;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.network.HttpRequest;
import de.zensania.wwclient.network.UrlUtils;
import de.zensania.wwclient.network.WpAuthenticator;
import de.zensania.wwclient.utils.CacheUtils;
import de.zensania.wwclient.utils.WWApp;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the post editor rests on. */
public class ArtEditorRulesTest extends WWClientTestCase {

    /**
     * The command name is appended to this prefix, as in wpc_update_post_user below.
     */
    private static final String API = "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=";

    private static Site site(String url, String login, String password) {
        Site site = new Site();
        site.url = url;
        site.login = login;
        site.password = password;
        return site;
    }

    @Test
    public void imageStateMovesChangedImagesIntoTheCacheAndDeletedClearsThem() throws Exception {
        ArtEditorPresenter editor = Robolectric.buildActivity(ArtEditorPresenter.class).setup().get();
        // The editor's post is private, so reflection reaches it to set source paths and read back
        // the paths onImageStateChanged writes.
        Field field = ArtEditorPresenter.class.getDeclaredField("post");
        field.setAccessible(true);
        Post post = (Post) field.get(editor);
        post.imagePath = "/sdcard/DCIM/photo.PNG";
        post.thumbnailPath = "/sdcard/DCIM/scan.tiff";
        editor.onImageStateChanged("changed");
        // Traced: "photo.PNG" becomes WWC_ART_DETAIL_0_0.png in the cache, the extension kept in
        // lower case, and the zeros stand for the unsaved post on no site.
        assertEquals(new File(CacheUtils.getCacheDir(), "WWC_ART_DETAIL_0_0.png").getPath(), post.imagePath);
        // The thumbnail is named without DETAIL and ends in .jpg, although its source is a .tiff
        // file.
        assertEquals(new File(CacheUtils.getCacheDir(), "WWC_ART_0_0.jpg").getPath(), post.thumbnailPath);
        post.imagePath = "/sdcard/DCIM/photo";
        editor.onImageStateChanged("changed");
        // A source without an extension falls back to .jpg.
        assertEquals(new File(CacheUtils.getCacheDir(), "WWC_ART_DETAIL_0_0.jpg").getPath(), post.imagePath);
        // "not_changed" leaves the cached path as it was.
        editor.onImageStateChanged("not_changed");
        assertEquals(new File(CacheUtils.getCacheDir(), "WWC_ART_DETAIL_0_0.jpg").getPath(), post.imagePath);
        editor.onImageStateChanged("deleted");
        // "deleted" clears both paths to null instead of pointing them anywhere.
        assertNull(post.imagePath);
        assertNull(post.thumbnailPath);
    }

    @Test
    public void multipartBodyCarriesFieldsAndFileAsTheSiteReadsThem() throws Exception {
        String url = startSite();
        startApp();
        // Logging in first gives the cookie store a session, which addCookies attaches to the
        // upload below.
        assertTrue(new WpAuthenticator().authenticate(site(url, "editor", "password")));
        // The file content mixes non-text bytes with CR, LF and dashes, so a byte-exact download
        // shows the multipart body carried it unchanged.
        byte[] bytes = {'B', 'M', 0, 1, (byte) 0xff, '\r', '\n', '-', '-', 'x', '\r', '\n'};
        File file = new File(WWApp.getAppContext().getCacheDir(), "scan.bmp");
        Files.write(file.toPath(), bytes);

        HttpRequest request = new HttpRequest();
        // Non-ASCII letters, a dash, the euro sign and an ampersand must survive the encoding; the
        // site answers with URL-encoded UTF-8, hence the decoding below.
        request.addFormField("post_title", "Grüße – 5 € & more");
        // A CRLF inside a field value must not be taken as the end of the part.
        request.addFormField("post_content", "one\r\ntwo");
        request.addFormField("post_status", "pending");
        request.addFormField("MASKED_FIELD_NAME_ID", "0");
        request.addFormField("post_category", "3,7");
        request.addFormField("state_image_featured", "changed");
        request.addFileField("file_image_featured", file.getPath());
        request.addFileField("file_other", file.getPath());
        request.addCookies(url);
        assertTrue(request.post(url + API + "wpc_update_post_user", 3000));
        // The response is the saved post as JSON; post_status is compared raw, since plain ASCII
        // needs no decoding.
        JSONObject saved = new JSONObject(request.getResponse());
        assertEquals("Grüße – 5 € & more", URLDecoder.decode(saved.getString("post_title"), "UTF-8"));
        assertEquals("one\r\ntwo", URLDecoder.decode(saved.getString("post_content"), "UTF-8"));
        assertEquals("pending", saved.getString("post_status"));
        assertEquals("3,7", URLDecoder.decode(saved.getString("post_category"), "UTF-8"));
        // The file keeps its name's extension and arrives byte for byte, next to another file.
        String image = URLDecoder.decode(saved.getString("featured_image_full"), "UTF-8");
        assertTrue(image.endsWith(".bmp"));
        // The site serves the stored image at the URL it returns, so reading it back checks the
        // bytes that arrived.
        try (InputStream in = new URL(image).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // A missing file sends no part, so the site refuses the changed image.
        HttpRequest missing = new HttpRequest();
        missing.addFormField("state_image_featured", "changed");
        // The file does not exist, so no file part is sent, and post then returns false when the
        // site refuses the changed state.
        missing.addFileField("file_image_featured", new File(file.getParent(), "gone.png").getPath());
        missing.addCookies(url);
        assertFalse(missing.post(url + API + "wpc_update_post_user", 3000));
    }

    @Test
    public void authenticateNeedsCredentialsAndAnAcceptedLogin() throws Exception {
        String url = startSite();
        startApp();
        WpAuthenticator authenticator = new WpAuthenticator();
        // A null login, an empty password and an empty URL each make authenticate return false.
        assertFalse(authenticator.authenticate(site(url, null, "password")));
        assertFalse(authenticator.authenticate(site(url, "editor", "")));
        assertFalse(authenticator.authenticate(site("", "editor", "password")));
        Site refused = site(url, "editor", "wrong");
        assertFalse(authenticator.authenticate(refused));
        // A refused login leaves an empty capabilities map, not a null one.
        assertTrue(refused.capabilities.isEmpty());
        Site editor = site(url, "editor", "password");
        assertTrue(authenticator.authenticate(editor));
        // Granted capabilities come from the site's answer as Boolean values keyed by name.
        assertEquals(Boolean.TRUE, editor.capabilities.get("upload_files"));
    }

    @Test
    public void sessionChecksSendStoredCookiesAsPairsAndAnAnswerWithoutLoggedinIsNoSession() throws Exception {
        // A site that answers every call without "loggedin" and notes the Cookie header of each check.
        List<String> cookies = Collections.synchronizedList(new ArrayList<>());
        // Port 0 has the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the check command is recorded; every other call gets the same answer but leaves
            // no entry.
            if (exchange.getRequestURI().getQuery().endsWith("wpc_check_user")) {
                cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            }
            // The answer has capabilities but no "loggedin", so every check counts as no session.
            byte[] body = "{\"capabilities\":{}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // ensureLogin takes the post list's own Site type, which differs from the model Site used
        // by authenticate.
        de.zensania.wwclient.articles2.Site listSite = new de.zensania.wwclient.articles2.Site();
        listSite.url = url;
        // Without a cookie handler only the app's own Cookie header reaches the site.
        CookieHandler handler = CookieHandler.getDefault();
        // With no default handler, URL connections add no cookies by themselves, and clearing the
        // app's store makes the first round go out with no Cookie header.
        CookieHandler.setDefault(null);
        UrlUtils.cookieManager.getCookieStore().removeAll();
        try {
            new WpAuthenticator().ensureLogin(listSite);
            assertFalse(new WpAuthenticator().authenticate(site(url, "editor", "password")));
            for (String cookie : new String[] {"a=1", "wwc_session=f00"}) {
                // Two cookies for the site's URI, which should arrive together in a single header.
                UrlUtils.cookieManager.getCookieStore().add(new URI(url), HttpCookie.parse(cookie).get(0));
            }
            new WpAuthenticator().ensureLogin(listSite);
            assertFalse(new WpAuthenticator().authenticate(site(url, "editor", "password")));
        } finally {
            server.stop(0);
            // Restoring the earlier handler keeps this change from reaching other tests.
            CookieHandler.setDefault(handler);
        }
        String pairs = "a=1; wwc_session=f00";
        // Each round of ensureLogin plus authenticate made four checks: the first four had no
        // header (null), and the last four sent both stored cookies as "name=value" pairs joined
        // by "; ".
        assertEquals(Arrays.asList(null, null, null, null, pairs, pairs, pairs, pairs), cookies);
    }
}
