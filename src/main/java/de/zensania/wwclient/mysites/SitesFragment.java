package de.zensania.wwclient.mysites;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.mysites.edit.MySitesEditView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SitesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        SiteCursorAdapter.RowActionListener {

    private ListView listView = null;
    private SiteCursorAdapter adapter = null;
    private Menu optionsMenu;


    /**
     * Lösche die Elemente mit den markierten Checkboxen von der Liste.
     * Im Anschluss wird der Auswahlmodus wieder beendet.
     */
    private void deleteSelectedSites() {
        // Each row is rebuilt with getView(i, null, null), so the CheckBox state comes from the
        // adapter's position map via bindView rather than from the rows on screen.
        ArrayList<String> toBeDeleted = new ArrayList<>();
        String idString = "";
        for (int i = 0; i < listView.getCount(); i++) {
            View view = listView.getAdapter().getView(i, null, null);
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.mysitesview_element_checkbox);
            if (checkbox.isChecked()) {
                long idOfSite = ((long) checkbox.getTag());
                // One placeholder is added per checked row, joined by "or". For ids 3 and 7 the
                // selection becomes " _id=?  or  _id=? " with arguments {"3", "7"}, with
                // placeholders and arguments in the same order.
                idString = (idString.length() > 0) ? idString + " or " : idString;
                idString = idString + " _id=? ";
                toBeDeleted.add(String.valueOf(idOfSite));
            }
        }

        String[] selectionArgs = toBeDeleted.toArray(new String[toBeDeleted.size()]);
        Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, "SIT");
        // With no row checked the selection would be empty, which deletes every site.
        if (selectionArgs.length > 0) {
            getContext().getContentResolver().delete(uri, idString, selectionArgs);
        }

        // Normale Ansicht
        setToolbarSelectionMode(false);
        // Turning selection mode off also clears the checked positions, which no longer match rows
        // after the delete.
        adapter.setSelectionMode(false);
        // Ansicht aktualisieren
        adapter.notifyDataSetChanged();
    }

    /**
     * Entered by long press, and the pressed row starts out checked.
     */
    private void startSelection(int position) {
        setToolbarSelectionMode(true);
        // Datenmanipulation
        adapter.setSelectionModeAndCheck(true, position);
        // Ansicht aktualisieren
        adapter.notifyDataSetChanged();

    }

    /**
     * Öffnen der View um Daten eines Links zu verwalten oder einen
     * neuen Links hinzuzufügen.
     *
     * @param extras Extras welche an die neue View übergeben werden.
     */
    private void openEditor(Map<String,Long> extras) {
        // Editor laden
        Intent intent = new Intent(getActivity(), MySitesEditView.class);
        // All extras carry Long values. The editor reads "_ID" with a default of 0.
        for(Map.Entry<String,Long> entry: extras.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        startActivity(intent);
    }

    private void editSite(int position) {
        // A fresh row view is bound for this position only to read its SiteTag; it is never shown.
        View view = listView.getAdapter().getView(position, null, null);
        // Das Tag der View ist unser "Mini-Pojo"
        SiteTag pojo = (SiteTag) view.getTag();
        Map<String,Long> data = new HashMap<>();
        // An id of 0 is left out, so the editor treats the row as a new site, the same as the add
        // action.
        if(pojo.id != 0) {
            data.put("_ID", pojo.id);
        }
        openEditor(data);
    }

    /**
     * Umschalten der in der ActionBar benutzten Elemente je nachdem ob
     * der Benutzer sich derzeit im "Auswahle-mehrerer-Elemente" Modus
     * befindet, oder nicht. Im Auswahlmodus wird zudem der Navigationsbereich
     * der Activity über "setDrawerLockMode" gesperrt.
     *
     * @param selectionMode true für den Auswahlmodus
     */
    private void setToolbarSelectionMode(boolean selectionMode) {
        // Uses optionsMenu, which is only set in onCreateOptionsMenu, so this must not run before
        // the menu has been created.
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        MenuItem menuItemDelete = optionsMenu.findItem(R.id.mysitesview_optionsmenu_delete);
        MenuItem menuItemNew = optionsMenu.findItem(R.id.mysitesview_optionsmenu_add);
        RelativeLayout titlePane = (RelativeLayout) getActivity().findViewById(R.id.toolbarTitleKomplett);
        ImageView menuImage = (ImageView) getActivity().findViewById(R.id.toolbarTitleImageMenu);
        ImageView backImage = (ImageView) getActivity().findViewById(R.id.toolbarTitleImageBack);

        if (selectionMode) {
            // Umschalten der Optionsselemente + Abschalten des Navigationspanels.
            // Hinzufügen des Zurück-Buttons
            menuItemDelete.setVisible(true);
            menuItemNew.setVisible(false);
            menuImage.setVisibility(View.GONE);
            backImage.setVisibility(View.VISIBLE);
            // While selecting, the whole title area acts as the exit control handled in onClick.
            titlePane.setOnClickListener(this);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else {
            // Umschalten der Optionsselemente zurück auf die "normale" Ansicht,
            // Navigationsleiste wieder erlauben und den Knopf zurückbauen.
            menuItemDelete.setVisible(false);
            menuItemNew.setVisible(true);
            menuImage.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.GONE);
            titlePane.setOnClickListener(null);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

    }

    /**
     * Der Loader instanziiert den DatenbankCursor zur SQL
     * Abfrage im Hintergrund.
     *
     * @param id     Die ID des Loaders, nicht benötigt.
     * @param bundle Zusatzdaten an den Loader, nicht benötigt.
     * @return Einen neuen DatenbankCursor.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, "SIT");
        // Active sites come first, then sites ordered by URL. The positions used for selection
        // follow this order.
        Loader<Cursor> loader = new CursorLoader(getContext(), uri, null, null, null, "SITAKTIV DESC, SITURL ASC ");
        return loader;
    }

    /**
     * Erzeugt die ListView des Fragments und meldet die Listener an.
     *
     * @param inflater           Zum Aufbau des Layouts
     * @param container          Eltern-View
     * @param savedInstanceState Gespeicherter Zustand
     * @return Die ListView
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Unser Container innerhalb der ViewPane. Wir sind noch nicht im Auswahlmodus.
        listView = (ListView) inflater.inflate(R.layout.mysitesview_container, container, false);

        // Die anfängliche Konfiguration als Einfachauswahl der Optionen.
        listView.setOnItemClickListener(this);
        // Die Mehrfachauswahl der Optionen wird mit Langtap auf die entsprechende View aktiviert.
        listView.setOnItemLongClickListener(this);

        // Die Zurück-Taste beendet den Auswahlmodus
        listView.setOnKeyListener(this);
        // A view made again for this fragment gets the adapter kept from the earlier loads.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }

        return listView;

    }

    /**
     * Schaltet den Favoritenstatus einer Seite in der Datenbank um.
     *
     * @param siteId       ID der Seite
     * @param currentValue Bisheriger Favoritenwert
     */
    public void toggleFavorite(long siteId, int currentValue) {
        // Only 1 counts as set: 1 becomes 0, and any other value, for example 0 or 2, becomes 1.
        int flag = (currentValue == 1) ? 0 : 1;
        ContentValues favoriteValues = new ContentValues();
        favoriteValues.put("SITFAVORITE", flag);
        String selection = "_id =? ";
        String[] selectionArgs = {String.valueOf(siteId)};
        Uri sitesUri = Uri.withAppendedPath(ProviderContract.contentUri, "SIT");
        // The id is both appended to the URI and bound as the selection argument.
        Uri uri = ContentUris.withAppendedId(sitesUri, siteId);
        getActivity().getContentResolver().update(uri, favoriteValues, selection, selectionArgs);
        // Ansicht aktualisieren
        adapter.notifyDataSetChanged();
    }

    /**
     * Startet den Loader für die Liste der Seiten.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        setHasOptionsMenu(true);
    }

    /**
     * LOADER RESET
     * <p/>
     * Der Cursor des Adapters wird entfernt.
     *
     * @param loader Referenz auf den vorhandenen Loader
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * LOADER FINISHED
     * <p/>
     * Wenn bereits ein Adapter existiert, erhält er den neuen Cursor, ansonsten erzeugen
     * wir einen Adapter und stellen ihn mit den geladenen Daten im Cursor gefüllt
     * zur Anzeige bereit.
     *
     * @param loader Referenz auf den Loader der die Daten bereitstellt
     * @param data   Der gefüllte DatenbankCursor
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            adapter.swapCursor(data);
        } else {
            // The adapter is created on the first load only, with the application context. Later
            // loads hand the new cursor to the existing adapter.
            adapter = new SiteCursorAdapter(getActivity().getApplicationContext(), data, this);
            listView.setAdapter(adapter);
        }
    }


    /**
     * Setzt das Optionsmenü der Titelleiste und den Titeltext.
     *
     * @param menu     Menü der ActionBar
     * @param inflater Zum Aufbau des Menüs
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept for setToolbarSelectionMode. clear() before inflating keeps items from being added
        // twice when the menu is built again.
        optionsMenu = menu;
        optionsMenu.clear();
        inflater.inflate(R.menu.mysitesview_optionsmenu, optionsMenu);
        TextView titleText = (TextView) getActivity().findViewById(R.id.toolbarTitleText);
        titleText.setText(R.string.mysites_title);
    }
    /**
     * Unsere Methode für das Tippen eines Elements innerhalb der View des Listenelements.
     * Wir bestimmen welches Element getippt wurde und aktualisieren unsere "interne"
     * Liste entsprechend der Art des Tippens.
     * <p/>
     * Nach dem Tippen des Favoritensternes aktualisieren wir die entsprechende
     * Spalte in der Datenbank und benachrichtigen die View dass vorhandene Daten
     * geändert wurden.
     *
     * @param view View die getippt wurde.
     */
    @Override
    public void onRowControlClick(View view) {

        switch (view.getId()) {
            case R.id.mysitesview_element_checkbox:
                // Assumes the CheckBox is a direct child of the row view and the row a direct
                // child of the ListView. getPositionForView needs the row view, not the CheckBox.
                View parentView = (View) view.getParent();
                // Wir wollen nun die Position dieser Zeile in der ListView bestimmen
                ListView listView = (ListView) parentView.getParent();
                CheckBox checkedView = (CheckBox) view;
                int currentPosition = listView.getPositionForView(parentView);
                // The new state is derived from the adapter map, not from the CheckBox's own
                // toggled state. Both are written, so a later rebind shows the same value.
                boolean isChecked = adapter.isItemChecked(currentPosition);
                if (isChecked) {
                    checkedView.setChecked(false);
                    adapter.setItemChecked(currentPosition, false);
                } else {
                    checkedView.setChecked(true);
                    adapter.setItemChecked(currentPosition, true);
                }
                break;
            case R.id.mysitesview_element_favorite:
                SiteTag pojo = (SiteTag) view.getTag();
                // Toggles from the favorite value captured when the row was bound.
                toggleFavorite(pojo.id, pojo.favorite);
                break;

            default:
                break;
        }
    }

    /**
     * Schaltet die Klick- und Langklick-Listener der Liste ein oder aus.
     *
     * @param enabled true zum Einschalten
     */
    @Override
    public void onSelectionModeChanged(boolean enabled) {
        // Called from bindView on every row bind, not only when the mode changes. It receives
        // false while rows are in selection mode.
        if (enabled) {
            listView.setOnItemLongClickListener(this);
            listView.setOnItemClickListener(this);
        } else {
            listView.setOnItemLongClickListener(null);
            listView.setOnItemClickListener(null);
        }
    }

    /**
     * Behandelt das Hinzufügen einer neuen Seite und das Löschen der markierten Seiten.
     *
     * @param item Das gewählte Menüelement
     * @return Ergebnis der Verarbeitung der übergeordneten Klasse
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.mysitesview_optionsmenu_delete:
                deleteSelectedSites();
                break;

            // An empty map opens the editor for a new site.
            case R.id.mysitesview_optionsmenu_add:
                openEditor(new HashMap<String, Long>());
                break;
        }
        // Both handled actions still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * @param savedInstanceState Wir werfen unser Bundle dem übergeordneten Objekt zu.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Tippen auf den Titelbereich der Toolbar beendet den Auswahlmodus.
     *
     * @param view Referenz auf die View
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbarTitleKomplett:
                // Same exit sequence as after a delete: clear the adapter selection, restore the
                // toolbar, then rebind the rows.
                adapter.setSelectionMode(false);
                setToolbarSelectionMode(false);
                // Ansicht aktualisieren
                adapter.notifyDataSetChanged();

                break;

            default:
                break;

        }

    }

    /**
     * Wird aufgerufen wenn ein Element kurz getippt wurde. Folge ist das Öffnen der Editor View.
     *
     * @param adapterView Referenz auf unser Listview.
     * @param view        Referenz auf die View
     * @param position    Position des Elements im Listenfeld
     * @param id          ID des vorhandenen Elements.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, int position, final long id) {
        editSite(position);
    }

    /**
     * Code für das Erreichen der gehaltenen Elemente.
     * Dies erlaubt uns den Editmodus des Fragments zu aktivieren, und
     * die passenden Views dazu einzublenden.
     *
     * @param adapterView Referenz auf unser Listview.
     * @param view        Referenz auf die View
     * @param position    Position des Elements im Listenfeld
     * @param id          ID des vorhandenen Elements.
     * @return immer true
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        startSelection(position);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean keyResult = false;
        // Only this key code is consumed, and only in selection mode, which it leaves as the title
        // area does. Other keys, and back outside selection mode, pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter != null && adapter.isSelectionMode()) {
            keyResult = true;
            adapter.setSelectionMode(false);
            setToolbarSelectionMode(false);
            adapter.notifyDataSetChanged();
        }
        return keyResult;
    }

}
