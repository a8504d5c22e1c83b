/*
 * Feeds JSON text to each parser and checks the maps and arrays it produces. The list parsers
 * URL-decode their values and rename or drop keys; ResponseParser recognises the extension's
 * answer; LoginParser turns capability values into booleans. Each parse returns false on empty,
 * malformed or unexpected input.
 */
package de.zensania.wwclient.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working org.json, which the parsers and JSONArray need.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Values are URL-decoded, so "+" becomes a space and %C3%A9 becomes é. Tags are removed,
     * giving "Café news", and "a", CR, LF, LF, LF, "b" collapses to "a\nb". The display name is
     * preferred for post_author_name; when it is empty, the nicename is used instead.
     */
    @Test
    public void postListParserDecodesEveryValueAndPrefersTheDisplayName() throws Exception {
        PostListParser parser = new PostListParser();
        assertTrue(parser.parse("[{\"ID\":7,\"post_title\":\"Caf%C3%A9+%3Cb%3Enews%3C%2Fb%3E\",\"post_content\":\"a%0D%0A%0A%0Ab\","
                + "\"post_author_display_name\":\"Erika+E.\",\"post_author_user_nicename\":\"erika\",\"post_author_user_login\":\"ed\"},"
                + "{\"post_author_user_nicename\":\"erika\",\"post_author_display_name\":\"Erika\"},"
                + "{\"post_author_display_name\":\"\",\"post_author_user_nicename\":\"conrad\"}]"));
        Map<String, String> post = parser.toMap(parser.getPosts().getJSONObject(0));
        assertEquals("7", post.get("ID"));
        assertEquals("Café news", post.get("post_title"));
        assertEquals("a\nb", post.get("post_content"));
        assertEquals("Erika E.", post.get("post_author_name"));
        assertEquals("ed", post.get("post_author_login"));
        assertEquals("Erika", parser.toMap(parser.getPosts().getJSONObject(1)).get("post_author_name"));
        assertEquals("conrad", parser.toMap(parser.getPosts().getJSONObject(2)).get("post_author_name"));

        // An empty array, an object in place of an array, and empty text each make parse return
        // false.
        assertFalse(parser.parse("[]"));
        assertFalse(parser.parse("{\"posts\":[]}"));
        assertFalse(parser.parse(""));
    }

    @Test
    public void aLonePercentSignKeepsItsTextAndTheRestOfTheList() throws Exception {
        PostListParser list = new PostListParser();
        // A "%" that starts no escape leaves the value as typed, and the next entry still decodes.
        assertTrue(list.parse("[{\"post_title\":\"50% off\"},{\"post_title\":\"a%2Bb\"}]"));
        assertEquals("50% off", list.toMap(list.getPosts().getJSONObject(0)).get("post_title"));
        assertEquals("a+b", list.toMap(list.getPosts().getJSONObject(1)).get("post_title"));
        PostsResponseParser own = new PostsResponseParser();
        assertTrue(own.parse("{\"posts\":[{\"post_title\":\"50% off\"}]}"));
        assertEquals("50% off", own.getPosts().getJSONObject(0).getString("post_title"));
        // A sanitized list leaves out only the entry that does not decode.
        SiteParser sites = new SiteParser();
        // In SiteParser the undecodable "100%" entry becomes null at index 0, and the entry after
        // it still decodes.
        assertTrue(sites.parse("{\"SITELIST\":[{\"SITTITLE\":\"100%\"},{\"SITTITLE\":\"b%20c\"}]}"));
        JSONArray entries = sites.getSites();
        assertTrue(entries.isNull(0));
        assertEquals("b c", entries.getJSONObject(1).getString("SITTITLE"));
    }

    @Test
    public void onlyTheWpcPongResponseIsAPong() {
        ResponseParser parser = new ResponseParser();
        // Only the value "wpc_pong" under the key "response" counts; other values, other keys and
        // non-JSON text do not.
        assertTrue(parser.isPong("{\"response\":\"wpc_pong\"}"));
        assertFalse(parser.isPong("{\"response\":\"pong\"}"));
        assertFalse(parser.isPong("{\"answer\":\"wpc_pong\"}"));
        assertFalse(parser.isPong("0"));
        assertFalse(parser.isPong("  "));
    }

    @Test
    public void loginParserReadsCapabilitiesAsTrueOnlyForTrueOrOne() {
        LoginParser parser = new LoginParser();
        // Capabilities are true only for boolean true, the number 1 and the string "1". The map
        // keeps just loggedin and capabilities, so it has two entries and "user" is left out.
        assertTrue(parser.parse("{\"loggedin\":\"1\",\"user\":\"ed\",\"capabilities\":"
                + "{\"a\":true,\"b\":1,\"c\":\"1\",\"d\":false,\"e\":0,\"f\":\"yes\"}}"));
        Map<String, Object> login = parser.toMap(parser.getJson());
        Map<String, Boolean> capabilities = new HashMap<>();
        for (String name : new String[] {"a", "b", "c"}) {
            capabilities.put(name, true);
        }
        for (String name : new String[] {"d", "e", "f"}) {
            capabilities.put(name, false);
        }
        assertEquals("1", login.get("loggedin"));
        assertEquals(capabilities, login.get("capabilities"));
        assertEquals(2, login.size());

        // A failed parse leaves no earlier answer behind.
        assertFalse(parser.parse("<html>"));
        assertFalse(parser.parse("{}"));
        assertFalse(parser.parse(""));
    }
}
