package de.zensania.wwclient.mysites.edit;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.utils.CryptoHelper;

/**
 * Activity für das Editieren einer bekannten Seite
 * bzw. dem Hinzufügen einer neuen Zieladresse für die MySites View.
 */
public class MySitesEditView extends AppCompatActivity
implements LoaderManager.LoaderCallbacks<Cursor>, Toolbar.OnMenuItemClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ConnectionTestTask.TestCallback {

    /**
     * 0 means a new site: no loader is created and saving inserts instead of updating.
     */
    private long siteId = 0;
    private String url = "";
    private String title = "";
    private String login = "";
    private String password = "";
    /**
     * Flags are kept as "1"/"0" strings for ContentValues. New sites start as favorite and active.
     */
    private String favoriteFlag = "1";
    private String activeFlag = "1";
    private ToggleButton activeToggle = null;
    private boolean connectionTested = false;

    /**
     * Setzt den Aktiv-Schalter samt Symbol und das zugehörige Flag
     * (als String) für die Speicherung in der Datenbank.
     *
     * @param isActive true wenn die Seite aktiv ist
     */
    private void setActiveState(boolean isActive) {
        // Also called from onCheckedChanged. setChecked with the state the button already has does
        // not fire the listener again, so this does not recurse. activeToggle must already be
        // assigned from onCreate.
        if (isActive) {
            activeToggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visibility_black_24dp, 0, 0, 0);
            activeToggle.setChecked(true);
            activeFlag = "1";
        } else {
            activeToggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visibility_off_black_24dp, 0, 0, 0);
            activeToggle.setChecked(false);
            activeFlag = "0";
        }
    }

    /**
     * Liest die ID des Datenbank-Eintrags aus dem Intent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // A missing extra yields 0, the new-site case.
        siteId = intent.getLongExtra("_ID", 0);
    }

    /**
     * Speichern des Datensatzes in der Datenbank: Einfügen bei einer neuen Seite,
     * sonst Aktualisieren des vorhandenen Eintrags.
     */
    private void saveSite() {
        // Reads the fields first, so the values reflect the current input rather than the last
        // load or test.
        readInputs();
        CryptoHelper helper = new CryptoHelper();
        Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, "SIT");
        ContentValues values = new ContentValues();
        values.put("SITURL",url);
        values.put("SITTITLE",title);
        values.put("SITLOGIN",login);

        // Ein leeres oder nur aus Leerzeichen bestehendes Passwort wird nicht gespeichert
        if(password.trim().length() > 0) {
            // Only the encrypted form is stored. onLoadFinished decrypts it into the field, so
            // saving an unchanged form encrypts it again.
            values.put("SITPASSWORD",helper.encrypt(password));
        }
        // favoriteFlag is carried over from the loaded row, so editing does not reset the favorite
        // mark.
        values.put("SITFAVORITE",favoriteFlag);
        values.put("SITAKTIV",activeFlag);

        // siteId 0 inserts; any other value updates that row, with the id both in the URI and in
        // the selection argument.
        if(siteId == 0) {
            getContentResolver().insert(uri, values);
        } else {
            String where = "_id =? ";
            String[] selectionArgs = { String.valueOf(siteId) };
            Uri singleUri = ContentUris.withAppendedId(uri, siteId);
            getContentResolver().update(singleUri, values, where, selectionArgs);
        }

    }

    /**
     * Wir ermitteln kurz die Inhalte der Eingabefelder und speichern diese in private Properties.
     */
    private void readInputs() {
        EditText urlElement = (EditText) findViewById(R.id.mysiteedit_mask_input_url);
        url = urlElement.getText().toString();
        EditText loginElement = (EditText) findViewById(R.id.mysiteedit_mask_input_login);
        login = loginElement.getText().toString();
        EditText passwordElement = (EditText) findViewById(R.id.mysiteedit_mask_input_password);
        password = passwordElement.getText().toString();
        EditText titleElement = (EditText) findViewById(R.id.mysiteedit_mask_input_title);
        title = titleElement.getText().toString();
    }

    /**
     * Starten der Ermittlung der Verfügbarkeit der eingegebenen URL, sowie ermittlung
     * der Existenz der Erweiterung auf der Zielseite
     */
    private void testConnection() {
        RelativeLayout statusPane = (RelativeLayout) findViewById(R.id.mysiteedit_mask_status_pane);
        statusPane.setVisibility(View.VISIBLE);
        TextView statusMain = (TextView) findViewById(R.id.mysiteedit_mask_status_text);
        statusMain.setText(R.string.mysiteedit_mask_network_testing);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.mysiteedit_mask_status_image);
        progressBar.setVisibility(View.VISIBLE);
        TextView loginStatusView = (TextView) findViewById(R.id.mysiteedit_mask_login_status_text);
        // Clears the previous login status before a new run. It only reappears through
        // onStatusUpdate.
        loginStatusView.setText("");
        loginStatusView.setVisibility(View.GONE);
        // The test must use the text currently typed, not values from an earlier read.
        readInputs();
        ConnectionTestTask tester = new ConnectionTestTask(this);
        // From API level 11, executeOnExecutor with the thread pool lets the test run without
        // waiting behind other AsyncTasks on the serial default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The order url, login, password must match params[0], params[1] and params[2] in
            // ConnectionTestTask.doInBackground.
            tester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, login, password);
        } else {
            tester.execute(url, login, password);
        }
    }

    private void saveAndFinish() {
        saveSite();
        finish();
    }

    /**
     * Erstellen der Referenz auf den vorhandenen Datensatz fomatiert in dem Content-Uri-Format.
     * Ohne vorhandenen Datensatz wird kein Loader erzeugt.
     * @param id   ID des Loaders
     * @param args Zusatzdaten, nicht benötigt
     * @return Der Loader oder null
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        // Only existing sites get a loader. For a new site the fields keep their defaults.
        if (siteId != 0) {
            Uri sitesUri = Uri.withAppendedPath(ProviderContract.contentUri, "SIT");
            Uri uri = ContentUris.withAppendedId(sitesUri, siteId);
            loader = new CursorLoader(this, uri, null, null, null, null);
        } else {
            loader = null;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Füllt die Eingabefelder mit dem geladenen Datensatz.
     *
     * @param loader Der Loader
     * @param data   Der gefüllte DatenbankCursor
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Only the first row is used. A null or empty cursor leaves the form unchanged.
        if (data != null && data.getCount() > 0) {
            String decrypted;
            CryptoHelper helper = new CryptoHelper();
            data.moveToFirst();
            EditText urlElement = (EditText) findViewById(R.id.mysiteedit_mask_input_url);
            urlElement.setText(data.getString(data.getColumnIndex("SITURL")));
            EditText loginElement = (EditText) findViewById(R.id.mysiteedit_mask_input_login);
            loginElement.setText(data.getString(data.getColumnIndex("SITLOGIN")));
            EditText passwordElement = (EditText) findViewById(R.id.mysiteedit_mask_input_password);
            EditText titleElement = (EditText) findViewById(R.id.mysiteedit_mask_input_title);
            String value = data.getString(data.getColumnIndexOrThrow("SITTITLE"));
            // A null title is shown as an empty field.
            value = (value != null) ? value : "";
            titleElement.setText(value);

            String passwordStored = data.getString(data.getColumnIndex("SITPASSWORD"));
            // A null or empty stored password is shown as empty without calling decrypt.
            if(passwordStored != null && passwordStored.length() > 0) {
                decrypted = helper.decrypt(passwordStored);
            } else {
                decrypted = "";
            }
            passwordElement.setText(decrypted);
            favoriteFlag = data.getString(data.getColumnIndex("SITFAVORITE"));
            activeFlag = data.getString(data.getColumnIndex("SITAKTIV"));

            // Only "1" counts as active.
            if(activeFlag.contentEquals("1")) {
                setActiveState(true);
            } else {
                setActiveState(false);
            }
        }
    }

    /**
     * Callback der während der Ausführung des Tasks für
     * die Statusinformationen des Benutzers erwünscht ist.
     *
     * @param showToUser Nachricht dem Benutzer zeigen ?
     * @param message    Nachricht für den Benutzer
     */
    @Override
    public void onStatusUpdate(boolean showToUser, String message) {
        TextView userMessageView = (TextView) findViewById(R.id.mysiteedit_mask_login_status_text);
        userMessageView.setVisibility(View.VISIBLE);
        userMessageView.setText(message);

    }

    /**
     * Rückruf bei Abschluss der Verbindungsüberprüfung.
     * Zeigt das Ergebnis an und blendet die "Sanduhr" der UI aus.
     *
     * @param success Erfolg der Überprüfung
     * @param message Notwendige Nachricht für Benutzer
     * @param url     Eventuell umgeleitete URL des Servers
     */
    @Override
    public void onTestFinished(boolean success, String message, String url) {
        // Nach einer Überprüfung wird beim Speichern nicht mehr nachgefragt
        connectionTested = true;
        // The URL field is replaced only after a successful test that returned a non-empty URL,
        // for example the address reached after a redirect.
        if(success && url.length() > 0) {
            this.url = url;
            EditText urlElement = (EditText) findViewById(R.id.mysiteedit_mask_input_url);
            urlElement.setText(this.url);
        }
        TextView statusMain = (TextView) findViewById(R.id.mysiteedit_mask_status_text);
        statusMain.setText(message);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.mysiteedit_mask_status_image);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mysiteeditview_optionsmenu_save:
                confirmSave();
                break;
            default:
                break;

        }
        // Always consumed, including items other than save.
        return true;
    }

    public void confirmSave() {
        // Any finished test, successful or not, skips the dialog.
        if (connectionTested) {
            saveAndFinish();
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.mysiteedit_mask_alert_not_tested);
            // The choice passed with android.R.string.yes saves and closes the activity. The one
            // with android.R.string.no only dismisses the dialog and stays in the editor.
            alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndFinish();
                    dialog.dismiss();
                }
            });
            alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertBuilder.show();
        }

    }

    /**
     * Wir behandeln eine Änderung der Checkbox und setzen die entsprechende boolsche Variable
     * um das Datenbankfeld korrekt einzupflegen
     * @param button Das korrekte Element des AN-AUS Knopfes
     * @param isChecked Der Statuswert der Checkbox
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch(button.getId()) {
            case R.id.mysiteedit_mask_toggle_aktiv:
                // Symbol und Flag umschalten
                setActiveState(isChecked);
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mysiteedit_mask_toolbarTitleKomplett:
                // Leaves without saving.
                finish();
                break;
            case R.id.mysiteedit_mask_button_test:
                testConnection();
                break;
            default:
                break;
        }
    }

    /**
     * Liest die Daten aus dem Intent, baut die Ansicht auf und startet den Loader.
     *
     * @param savedInstanceState Gespeicherter Zustand
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the loader is started below, because onCreateLoader reads siteId.
        readIntentExtras();
        setContentView(R.layout.mysitesedit_mask);
        getSupportLoaderManager().restartLoader(0, null, this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.mysiteedit_mask_toolbar);
        toolbar.inflateMenu(R.menu.mysiteseditview_optionsmenu);
        toolbar.setOnMenuItemClickListener(this);
        // Hinzufügen des Listeners für das Tippen auf den Test-Knopf
        Button testButton = (Button) findViewById(R.id.mysiteedit_mask_button_test);
        testButton.setOnClickListener(this);
        RelativeLayout titleElement = (RelativeLayout)
                findViewById(R.id.mysiteedit_mask_toolbarTitleKomplett);
        titleElement.setOnClickListener(this);
        activeToggle = (ToggleButton) findViewById(R.id.mysiteedit_mask_toggle_aktiv);
        activeToggle.setOnCheckedChangeListener(this);

        AdView adView = (AdView) findViewById(R.id.mysiteedit_mask_ad_view);
        // The ad view from the layout is hidden on this screen.
        adView.setVisibility(View.GONE);

    }
}
