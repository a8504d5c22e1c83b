package de.zensania.wwclient.mysites.edit;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import de.zensania.wwclient.R;
import de.zensania.wwclient.network.HttpRequest;

import java.net.URLConnection;

/**
 * Hintergrund-Task für das Ausführen der Verbindungstests.
 */
public class ConnectionTestTask extends AsyncTask<String, String, String> {

    /**
     * These fields are written in doInBackground and read in onPostExecute; AsyncTask makes those
     * writes visible on the UI thread.
     */
    private String resultMessage = "";
    private boolean success;
    /**
     * Stays null unless a response was received.
     */
    private String resolvedUrl = null;
    private boolean showMessage = true;
    private String messageText = "";
    private AppCompatActivity activity = null;
    private HttpRequest client = null;

    /**
     * Callback Interface für die MySitesEditView. Über dieses werden nach
     * Abschluss des Tests die Ergebnisse und Statusmeldungen an die UI übergeben.
     */
    public interface TestCallback {
        void onStatusUpdate(boolean showToUser, String message);
        void onTestFinished(boolean success, String message, String url);
    }

    private TestCallback callback;

    /**
     * Konstruktor. Die übergebene Activity dient als Callback und liefert
     * die Ressourcen; zudem wird das HttpRequest-Objekt erzeugt.
     * @param inActivity    Aufrufende Activity, die TestCallback implementieren sollte
     */
    public ConnectionTestTask(AppCompatActivity inActivity) {
        super();
        activity = inActivity;
        client = new HttpRequest();
        try {
            // The activity must implement TestCallback. Otherwise the cast failure is only printed
            // and callback stays null.
            callback = (TestCallback) activity;
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    /**
     * Hintergrund-Thread für das Testen einer neuen Seite auf dem
     * Server. Geprüft wird, ob die URL erreichbar ist und die Erweiterung
     * auf der Zielseite installiert ist.
     *
     * @param params URL, Login und Passwort
     * @return Die Nachricht für den Benutzer
     */
    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        String login = params[1];
        String password = params[2];
        // Reset on every run: it starts as success with the OK message, and every error changes it.
        success = true;
        resultMessage = activity.getResources().getString(R.string.mysiteedit_mask_network_extension_ok);

        client.setAutoPrefix(true);
        client.setRequireExtension(true);
        URLConnection connection = client.open(url, 15000);
        if (connection == null) {
            String testResultError = client.getError();

            switch (String.valueOf(testResultError)) {
                // No error name: the site answered the ping, but not with the extension's answer.
                case "null":
                case "WWClientExtensionNotInstalledException":
                    resultMessage = activity.getResources().getString(R.string.mysiteedit_mask_network_extension_error);
                    success = false;
                    break;
                case "NetworkIsOffException":
                    resultMessage = activity.getResources().getString(R.string.mysiteedit_mask_network_state_error);
                    success = false;
                    break;
                case "MalformedURLException":
                case "SSLHandshakeException":
                case "IOException":
                    resultMessage = activity.getResources().getString(R.string.mysiteedit_mask_network_url_syntax_error);
                    success = false;
                    break;
                default:
                    // Any other failure to connect does not count as success either.
                    resultMessage = activity.getResources().getString(R.string.mysiteedit_mask_network_url_syntax_error);
                    success = false;
                    break;

            }

        } else {
            // The URL the client ended on. onTestFinished writes it back into the form when it is
            // non-empty.
            resolvedUrl = client.getCurrentUrl();
        }

        return resultMessage;
    }

    /**
     * Übergibt das Ergebnis des Tests an die Activity.
     * @param result Die Nachricht aus doInBackground
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Sends the resultMessage field, the same text doInBackground returned as result.
        callback.onTestFinished(success, resultMessage, resolvedUrl);
        // The status callback only runs when messageText is non-empty.
        if (messageText.length() > 0) {
            callback.onStatusUpdate(showMessage, messageText);
        }
    }
}
