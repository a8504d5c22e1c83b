package de.zensania.wwclient.mysites;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.zensania.wwclient.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Ein CursorAdapter um die gespeicherten Seiten eines Nutzers darzustellen.
 * Jeder Eintrag besteht aus einer CheckBox, einem Lesezeichen-Knopf
 * und einigen anderen grafischen Elementen.
 * Der Adapter reagiert auf Aktion an einenzelnen Elementen, die Reaktion findet
 * jedoch nicht hier, sondern im Listener statt.
 *
 */
public class SiteCursorAdapter extends CursorAdapter
        implements View.OnClickListener {

    /**
     * Implemented by the hosting fragment. The adapter forwards taps on row controls through it
     * and uses it to switch the list's own item click handling on or off.
     */
    public interface RowActionListener {
        void onRowControlClick(View sender);

        void onSelectionModeChanged(boolean state);
    }

    private Cursor siteCursor;
    private Context context = null;
    private RowActionListener listener;
    private boolean selectionMode = false;
    /**
     * Keyed by cursor position, not by _id, so an entry only matches its row while the cursor
     * order stays the same. It is emptied whenever selection mode is turned off.
     */
    private Map<Integer, Boolean> selectedPositions = new HashMap<>();


    public SiteCursorAdapter(Context context, Cursor dataCursor, RowActionListener listener) {
        super(context, dataCursor, 0);
        this.context = context;
        siteCursor = dataCursor;
        this.listener = listener;
    }

    /**
     * Erzeugen jedes Elementes aus dem Layout und Rückgabe
     *
     * @param context Activity-Context
     * @param cursor  Hier nicht benötigt
     * @param parent  Eltern-View des neuen Elements
     * @return Eine neue View
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        // attachToRoot is false because the ListView attaches the row itself. Passing parent still
        // applies its layout parameters.
        return li.inflate(R.layout.mysitesview_element, parent, false);
    }

    public void setItemChecked(int position, boolean isSet) {
        // Also used for unchecking, so the map can hold false entries next to true ones.
        selectedPositions.put(position, isSet);
    }
    /**
     * Binden der Elemente einer Zeile an den Inhalt des DatenBankCursors.
     * Konfigurieren der einzelnen PseudoViews.
     *
     * @param view    Die View die wir konfigurieren.
     * @param context Uns gemeinsamer Application Context
     * @param cursor  Der Datenbankcursor aus der Anfrage
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // One SiteTag object serves as both the row tag and the favorite button tag. Its favorite
        // value is the one at bind time, and the click handler toggles from that value.
        SiteTag tag = new SiteTag();
        int position = cursor.getPosition();
        long columnID = cursor.getLong(cursor.getColumnIndex("_id"));
        int elementFavorite = cursor.getInt(cursor.getColumnIndex("SITFAVORITE"));
        int elementAktiv = cursor.getInt(cursor.getColumnIndex("SITAKTIV"));
        String elementTitle = cursor.getString(cursor.getColumnIndex("SITTITLE"));
        String elementUrl = cursor.getString(cursor.getColumnIndex("SITURL"));

        tag.id = columnID;
        tag.favorite = elementFavorite;

        // Das "Tag" der View speichert einen eigenen definierten Datensatz aus dem
        // Cursor. Dies ist keine ideale, aber eine einfache Lösung.
        view.setTag(tag);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.mysitesview_element_checkbox);
        checkBox.setTag(columnID);
        checkBox.setOnClickListener(this);
        // Rows are recycled, so the checked state must be set on every bind, both ways. It comes
        // from the position map, not from the reused CheckBox.
        if (selectedPositions.containsKey(position) && selectedPositions.get(position)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // Das Textfeld in der Mitte mit den angezeigten Informationen
        TextView infoText = (TextView) view.findViewById(R.id.mysitesview_element_text);
        // A null or empty title falls back to the URL.
        if (elementTitle != null && elementTitle.length() > 0) {
            infoText.setText(elementTitle);
        } else {
            infoText.setText(elementUrl);
        }

        ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.mysitesview_element_favorite);
        favoriteButton.setTag(tag);

        ImageView aktivImageView = (ImageView) view.findViewById(R.id.mysitesview_element_aktiv);

        if(elementAktiv == 1) {
            aktivImageView.setImageResource(R.drawable.ic_visibility_black_24dp);
        } else {
            aktivImageView.setImageResource(R.drawable.ic_visibility_off_black_24dp);
        }

        if (elementFavorite == 1) {
            favoriteButton.setImageResource(android.R.drawable.btn_star_big_on);
        } else {
            favoriteButton.setImageResource(android.R.drawable.btn_star_big_off);
        }
        // In selection mode the listener receives false, which removes the list's item click and
        // long-click handlers in the fragment. Outside selection mode true restores them.
        if (selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            listener.onSelectionModeChanged(false);
            // Im Auswahlmodus reagiert der Favoritenknopf nicht
            favoriteButton.setOnClickListener(null);

        } else {
            checkBox.setVisibility(View.GONE);
            listener.onSelectionModeChanged(true);
            // Tippen auf den Favoritenknopf wird an den Listener weitergereicht
            favoriteButton.setOnClickListener(this);
        }
    }

    public void setSelectionMode(boolean flag) {
        this.selectionMode = flag;
        if (!selectionMode) {
            selectedPositions.clear();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Earlier entries are kept; the map is only emptied by setSelectionMode(false).
     */
    public void setSelectionModeAndCheck(boolean flag, int position) {
        this.selectionMode = flag;
        selectedPositions.put(position, true);

    }

    /**
     * A position that was never stored counts as unchecked.
     */
    public boolean isItemChecked(int position) {
        if (selectedPositions.containsKey(position)) {
            return selectedPositions.get(position);
        }
        return false;
    }

    /**
     * Dieser Code wird aktiviert, wenn ein auf einen Knopf innerhalb der View getippt wird.
     * Das eigentliche Verhalten wird im Listener implementiert
     *
     * @param view Die getippte View
     */
    @Override
    public void onClick(View view) {
        // Both the CheckBox and the favorite button arrive here, and the listener tells them apart
        // by view id.
        listener.onRowControlClick(view);

    }
}
