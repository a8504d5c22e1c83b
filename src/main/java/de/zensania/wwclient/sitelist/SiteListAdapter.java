/*
 * Binds each row of the saved-site cursor to a list item that shows a title and description, plus
 * either an add or a remove button. Which button shows depends on whether the row's normalized URL
 * is already in the site store. Both buttons carry the row's _id as a tag and forward clicks to
 * the SiteListController given through setListener; while no controller is set, clicks do nothing.
 */
package de.zensania.wwclient.sitelist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.network.UrlUtils;
import de.zensania.wwclient.utils.AppUtils;

public class SiteListAdapter extends CursorAdapter {

    private SiteListController listener = null;

    public SiteListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.wwsitelist_element, parent, false);
        return view;
    }

    @Override public void bindView(View view, Context context, Cursor cursor) {
        // The _id is boxed into a Long tag on both buttons, and the controller reads it back with
        // a Long cast.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        TextView textViewTitle = (TextView) view.findViewById(R.id.site_textview_title);
        TextView textViewDesc = (TextView) view.findViewById(R.id.site_textview_desc);
        ImageButton addButton = (ImageButton) view.findViewById(R.id.add_button);
        ImageButton removeButton = (ImageButton) view.findViewById(R.id.remove_button);
        String title = cursor.getString(cursor.getColumnIndex("SAVTITLE"));
        // A null or empty value empties the view, so a reused row shows no earlier entry's text.
        if (!AppUtils.isNullOrEmpty(title)) {
            textViewTitle.setText(title);
        } else {
            textViewTitle.setText("");
        }
        String descr = cursor.getString(cursor.getColumnIndex("SAVDESC"));
        if (!AppUtils.isNullOrEmpty(descr)) {
            textViewDesc.setText(descr);
        } else {
            textViewDesc.setText("");
        }
        // The URL is normalized the same way the controller normalizes it in addSite, so the
        // comparison below matches sites that were added from this list.
        String url = UrlUtils.normalizeUrl(cursor.getString(cursor.getColumnIndex("SAVURL")));
        addButton.setTag(id);
        removeButton.setTag(id);
        SiteStore siteDao = new SiteStore();
        // One store lookup runs per bound row; the result is used without a null check, so it must
        // be a Site object, and a null url there means the site is not stored.
        Site site = siteDao.findByUrl(context, url);
        // When the stored URL equals the row's URL only the remove button shows, otherwise only
        // the add button; both visibilities are set each time so a reused row loses its earlier
        // state.
        if (site.url != null && url.contentEquals(site.url)) {
            addButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
        }
        // Listeners are attached again on every bind and read the listener field when clicked, so
        // a controller set after binding still receives clicks.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.addSite(v);
                }
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.removeSite(v);
                }
            }
        });
    }

    public void setListener(SiteListController listener) {
        this.listener = listener;
    }
}
