/*
 * Fills each row of the article list from a cursor over article rows. newView only inflates the
 * row layout, and bindView, called for every shown position including recycled rows, rewrites
 * every label and the thumbnail from the current cursor row. The row's table id is stored on the
 * view as a ParamMap tag. Category titles come from CategoryDao, the site title from one shared
 * SiteStore, and the thumbnail is loaded in the background by a CachedImageTask.
 */
package de.zensania.wwclient.editors.artlisteditor;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.model.Category;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.utils.CachedImageTask;
import de.zensania.wwclient.utils.ParamMap;

import java.util.Iterator;
import java.util.Map;

public class ArtListAdapter extends CursorAdapter {

  /**
   * Kept from the constructor and used for the site title and date formatting instead of
   * bindView's context parameter.
   */
  private Context context = null;
  /**
   * One SiteStore serves every row, so a title lookup does not create a store per bind.
   */
  private SiteStore siteResolver = new SiteStore();

  /**
   * @param context The context where the ListView associated with this
   *     adapter is running
   * @param c The database cursor. Can be null if the cursor is not available yet.
   * @param autoRequery Passed on to the base adapter
   */
  public ArtListAdapter(Context context, Cursor c, boolean autoRequery) {
    super(context, c, autoRequery);
    this.context = context;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    LayoutInflater vi = LayoutInflater.from(context);
    // Inflated against the parent for layout parameters but not attached, because the ListView
    // attaches the returned row itself.
    View v = vi.inflate(R.layout.artlisteditor_list_element, parent, false);
    return v;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // CursorAdapter requires the "_id" column, and the same value becomes the item id passed to
    // click listeners.
    long articleId = cursor.getLong(cursor.getColumnIndex("_id"));

    ParamMap paramMap = new ParamMap();
    paramMap.values.put("_id", articleId);
    // The tag carries the article's table id on the row view itself.
    view.setTag(paramMap);

    CategoryDao categoryDao = new CategoryDao();

    TextView lblArtTitle = (TextView) view.findViewById(R.id.artlisteditor_element_title);
    TextView lblArtText = (TextView) view.findViewById(R.id.artlisteditor_element_text);
    TextView lblArtSite = (TextView) view.findViewById(R.id.artlisteditor_element_source);
    TextView lblArtCategories = (TextView) view.findViewById(R.id.artlisteditor_element_source_categories);
    ImageView imgArtPreviewImage = (ImageView) view.findViewById(R.id.artlisteditor_element_featured_image);
    TextView lblArtAuthor = (TextView) view.findViewById(R.id.artlisteditor_element_author_name);
    TextView lblArtDate = (TextView) view.findViewById(R.id.artlisteditor_element_datetime);
    TextView lblArtState = (TextView) view.findViewById(R.id.artlisteditor_value_element_state);

    long artSiteID = cursor.getLong(cursor.getColumnIndex("ARTSITID"));
    lblArtSite.setText(siteResolver.getDisplayTitle(artSiteID, this.context));

    String artTitle = cursor.getString(cursor.getColumnIndex("ARTTITLE"));
    // Looked up with the row's "_id" value; titles are joined in the map's iteration order, so
    // "News" and "Sport" give "News, Sport", and an empty map leaves the label empty.
    Map<Long, Category> artCategories = categoryDao.getByOnlineIds(context, articleId);
    String strCategories = "";
    Iterator<Map.Entry<Long, Category>> categoriesIterator = artCategories.entrySet().iterator();
    while (categoriesIterator.hasNext()) {
      Map.Entry<Long, Category> pairs = categoriesIterator.next();
      if (strCategories.length() > 0) {
        strCategories += ", ";
      }
      Category category = pairs.getValue();
      strCategories += category.title;
    }
    lblArtCategories.setText(strCategories);
    // Both branches set visibility explicitly, because a recycled row may still carry the state of
    // the article it showed before.
    if (AppUtils.isNullOrEmpty(artTitle)) {
      lblArtTitle.setVisibility(View.GONE);
    } else {
      lblArtTitle.setVisibility(View.VISIBLE);
      lblArtTitle.setText(artTitle);
    }

    String artText = cursor.getString(cursor.getColumnIndex("ARTTEXT"));
    if (AppUtils.isNullOrEmpty(artText)) {
      lblArtText.setVisibility(View.GONE);
    } else {
      String teaser = artText;
      // Texts over 200 characters are cut to the first 200 plus "...", so a 250-character text
      // shows as 203 characters, while exactly 200 stays whole.
      if (teaser.length() > 200) teaser = teaser.substring(0, 200) + "...";
      lblArtText.setVisibility(View.VISIBLE);
      lblArtText.setText(teaser);
    }

    String artAuthor = cursor.getString(cursor.getColumnIndex("ARTAUTHOR_NAME"));
    if (!AppUtils.isNullOrEmpty(artAuthor)) {
      lblArtAuthor.setText(artAuthor);
    } else {
      // Cleared explicitly so a recycled row never keeps the previous article's author.
      lblArtAuthor.setText("");
    }

    long artDate = cursor.getLong(cursor.getColumnIndex("ARTONLINE_NEUDAT"));
    // ARTONLINE_NEUDAT is in seconds and is scaled to milliseconds, for example 1500000000 becomes
    // 1500000000000. Values of 0 or less are not formatted and leave the label empty.
    if (artDate > 0) {
      String date = DateUtils.formatDateTime(this.context, artDate * 1000,
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
      lblArtDate.setText(date);
    } else {
      lblArtDate.setText("");
    }

    String artState = cursor.getString(cursor.getColumnIndex("ARTSTATUS"));
    // Cleared before the checks so a row with an empty status shows nothing rather than a recycled
    // label.
    lblArtState.setText("");
    if (!AppUtils.isNullOrEmpty(artState)) {
      // Only "draft", "pending" and "publish" map to a label; any other status leaves it empty.
      if (artState.contentEquals("draft")) {
        lblArtState.setText(R.string.post_type_draft);
      } else if (artState.contentEquals("pending")) {
        lblArtState.setText(R.string.post_type_pending);
      } else if (artState.contentEquals("publish")) {
        lblArtState.setText(R.string.post_type_publish);
      }
    }

    String thumbNailFile = cursor.getString(cursor.getColumnIndex("ARTIMAGE_THUMBNAIL"));
    long articleOnlineId = cursor.getLong(cursor.getColumnIndex("ARTONLINE_ID"));
    if (!AppUtils.isNullOrEmpty(thumbNailFile)) {
      // A reused row may have been hidden by a row without thumbnail.
      imgArtPreviewImage.setVisibility(View.VISIBLE);
      // A new task is created on every bind, with the target view, the thumbnail file name, the
      // online id and the site id.
      CachedImageTask task = new CachedImageTask(imgArtPreviewImage, thumbNailFile, articleOnlineId, artSiteID);

      // From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread pool lets
      // thumbnails of several rows load in parallel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        task.execute();
      }
    } else {
      // Rows without a thumbnail hide the image view entirely.
      imgArtPreviewImage.setVisibility(View.GONE);
    }
  }
}
