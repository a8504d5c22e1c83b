package de.zensania.wwclient.categories.selectmaske;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.dao.ArticleCategoryDao;
import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.model.Category;

import java.util.Map;

/**
 * Binds category rows from a cursor. The check state lives in the preselected map, which a toggle
 * keeps in step, and on the Category kept as the row's tag.
 */
public class CategoriesSelectMaskeAdapter extends CursorAdapter {

	private View rowView = null;
	
	private Map<Long, Category> selectedCategories = null;

	/** 
	 * Constructor
	 * @param context
	 * @param c
	 */
	public CategoriesSelectMaskeAdapter(Context context, Cursor c, 
			Map<Long, Category> selecteditems) {
		super(context, c, 0);
		selectedCategories = selecteditems;
	}
	
	/**
	 * How deep is this item?
	 * @param path
	 * @return
	 */
	private int depthOf(String path) {
		// Counts the '-' separators: "1-4-7" gives 2, and a path without '-' gives 0.
		String parts[] = path.split("-");
		return parts.length > 0 ? parts.length - 1 : 0;
	}
	
	/**
	 * is the category selected?
	 * @param categoryId
	 * @return true, when selected
	 */
	boolean isSelected(long categoryId) {
		return selectedCategories.containsKey(categoryId);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		rowView = mLayoutInflater.inflate(R.layout.categoriesselectmaske_element, parent, false);
		return rowView;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		
		ImageView treeIcon = (ImageView) view.findViewById(R.id.show_tree);
		ImageView root0Icon = (ImageView) view.findViewById(R.id.show_tree_0);

		CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.checked_text_view);

		CategoryDao dao = new CategoryDao();
		ArticleCategoryDao artCatDao = new ArticleCategoryDao();
		Category category = dao.fromCursor(cursor);
		
		// calculate the depth of this item
		int depth = depthOf(category.path) - 1;
		// depth is one less than depthOf, so "1-4" gives 0 and shows the root icon, while "1-4-7"
		// gives 1.
		if (depth == 0) {
			// set the additional handle for root categories
			treeIcon.setVisibility(View.GONE);
			root0Icon.setVisibility(View.VISIBLE);
		} else {
			// calculate indextion of category entry
			float paddingLeft = context.getResources().getDimension(R.dimen.category_padding_left);
			treeIcon.setVisibility(View.VISIBLE);
			root0Icon.setVisibility(View.GONE);
			// Indentation grows linearly: depth 2 with a 16px padding dimension gives 32px.
			treeIcon.setPadding((int)(depth*paddingLeft), 0, 0, 0);
		}
		// The state comes from the map passed in, which the click listener keeps in step.
		if (isSelected(category.id)) {
			// select the item and memory into category
			checkedTextView.setChecked(true);
			category.selected = true;
		} else {
			// deselect the item and memory into category
			checkedTextView.setChecked(false);
			category.selected = false;
		}
		// populate the category to the relevant view entry
		checkedTextView.setTag(category);
		checkedTextView.setText(category.title);

		// Set Click Listener on the element
		checkedTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckedTextView checkedTextView = (CheckedTextView) view;
				Category tagCategory = (Category) checkedTextView.getTag();
				// Toggles the view, the tagged Category and the map, which getCategory reads back
				// on apply.
				boolean itemChecked = !checkedTextView.isChecked();
				checkedTextView.setChecked(itemChecked);
				tagCategory.selected = itemChecked;
				checkedTextView.setTag(tagCategory);
				if (itemChecked) {
					selectedCategories.put(tagCategory.id, tagCategory);
				} else {
					selectedCategories.remove(tagCategory.id);
				}
			}
		});
	}	
	
}
