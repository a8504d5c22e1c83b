/*
 * Downloads one page of the public site list over HTTP on a background thread, stores sites it has
 * not seen before in the saved-entries table, and reports the outcome to observers on the UI
 * thread. loadPageAsync calls downloadPage, then storeSites parses the response and passes the
 * site array to saveSites. The public state field becomes STATE_UPDATED only when at least one new
 * site was saved, and STATE_IDLE otherwise. Observers read state straight from the field and may
 * reset it themselves.
 */
package de.zensania.wwclient.sitelist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import de.zensania.wwclient.contracts.Marker;
import de.zensania.wwclient.dao.SavedDao;
import de.zensania.wwclient.network.HttpRequest;
import de.zensania.wwclient.parser.SiteParser;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteFetcher extends Observable implements Marker {

    public final int STATE_IDLE = 100;
    public final int STATE_UPDATED = 110;
    private Activity activity;
    public int state;
    /**
     * Points back to this instance so the anonymous Runnables can reach its members and
     * Observable's protected setChanged.
     */
    private SiteFetcher self = null;

    public SiteFetcher(Activity activity) {
        this.activity = activity;
        this.self = this;
        this.state = STATE_IDLE;
    }

    private boolean storeSites(String pageList) {
        boolean retval = false;
        SiteParser siteParser = new SiteParser();
        // If parsing fails, for example on the empty string that downloadPage returns after a
        // failed request, nothing is saved and the caller moves to STATE_IDLE.
        if (siteParser.parse(pageList)) {
            JSONArray sites = siteParser.getSites();
            retval = self.saveSites(sites);
        }
        return retval;
    }

    private void setState(int state) {
        // The state is written on the worker thread before the notification is posted, so
        // observers see the new value when they run.
        self.state = state;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Observable's notifyObservers does nothing unless setChanged was called first.
                self.setChanged();
                self.notifyObservers();
            }
        });
    }

    public String downloadPage(int offset, int count) {
        String response = "";
        // The directory address can be set under "sitelist_url" in the app's preferences.
        String directory = activity.getSharedPreferences("WWCLIENT_PREFS_FILE", Context.MODE_PRIVATE)
                .getString("sitelist_url", "https://www.sites.example");
        String url = directory + "/wp-admin/admin-ajax.php?action=rk_wp_sitelist&cmd=rws_get_list";
        HttpRequest req = new HttpRequest();
        req.addFormField("offset", String.valueOf(offset));
        req.addFormField("count", String.valueOf(count));
        // If the request fails, the empty initial response is returned.
        if (req.post(url, 3000)) {
            response = req.getResponse();
        }
        return response;
    }

    public void loadPageAsync(final int offset) {
        new Thread(new Runnable() {
            @Override public void run() {
                // Each request sends the offset and count form fields, for example offset 10 with
                // count 5.
                int count = 5;
                String response = self.downloadPage(offset, count);
                if (storeSites(response)) {
                    setState(STATE_UPDATED);
                } else {
                    setState(STATE_IDLE);
                }
            }
        }).start();
    }

    public boolean saveSites(JSONArray sites) {
        boolean savedNew = false;
        SiteParser siteParser = new SiteParser();
        SavedDao savedDao = new SavedDao();
        for (int i = 0; i < sites.length(); i++) {
            try {
                JSONObject site = (JSONObject) sites.get(i);
                ContentValues siteValues = siteParser.toValues(site);
                long exists = savedDao.findId(activity, siteValues);
                // A found id of 0 counts as absent; only then is the site saved, so a site already
                // stored from an earlier page neither repeats nor counts as new.
                if (exists == 0) {
                    savedNew = true;
                    savedDao.save(activity, siteValues);
                }
            } catch (JSONException ex) {
                // An entry that is not a JSON object is skipped and the loop goes on with the
                // rest.
                continue;
            }
        }
        return savedNew;
    }

}
