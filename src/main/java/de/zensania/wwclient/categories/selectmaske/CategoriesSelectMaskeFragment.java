/*
 * Shows the category list in a toolbar screen and reports user actions to a listener that the
 * presenter sets. onCreateView inflates the layout and finds the list, toolbar, title and back
 * button; the back button calls onCancel, the apply menu item calls onApply, and a resume calls
 * onViewReady. The presenter hands in the adapter through setAdapter, and its apply step reads
 * every row back through getItemCount and getCategory. Those three methods use categoriesList,
 * which is set only in onCreateView, so the view must exist before they are called.
 */
package de.zensania.wwclient.categories.selectmaske;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.model.Category;

public class CategoriesSelectMaskeFragment extends Fragment 
	implements CategoriesSelectMaskeView {

	/**
	 * Stays null until setListener runs; every callback checks it, so events before that are
	 * dropped.
	 */
	private Listener listener = null;

	private CoordinatorLayout rootLayout = null;
	private ProgressBar progressBar = null;
	private ListView categoriesList = null;
	private TextView titleText = null;
	private ImageButton backButton = null;
	private Toolbar toolbar = null;
	private View appBar = null;

	public CategoriesSelectMaskeFragment() {
		super();
	}

	@Override
	public Fragment asFragment() {
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 	Bundle savedInstanceState) {

		// The layout root must be a CoordinatorLayout for this cast; passing false leaves
		// attaching to the container to the fragment system.
		rootLayout = (CoordinatorLayout) inflater
				.inflate(R.layout.categoriesselectmaske_container, container, false);

		appBar = rootLayout.findViewById(R.id.wwappbar_appbarlayout);

		progressBar = (ProgressBar) rootLayout
				.findViewById(R.id.categoriesselectmaske_progress_bar);
		
		categoriesList = (ListView) rootLayout
				.findViewById(R.id.categoriesselectmaske_categories_list);

		toolbar = (Toolbar) appBar.findViewById(R.id.wwappbar_toolbar);

		titleText = (TextView) appBar.findViewById(R.id.wwappbar_toolbarTitleText);

		backButton = (ImageButton) appBar.findViewById(R.id.wwappbar_toolbarTitleImageBack);

		titleText.setText(R.string.categoriesselectmaske_title);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onCancel();
			}
		});

		return rootLayout;
	}

	@Override
	public Category getCategory(int index) {
		// index must be below getItemCount. The row comes from the adapter's cursor and its state
		// from the adapter's map, so rows off screen count too.
		CategoriesSelectMaskeAdapter adapter = (CategoriesSelectMaskeAdapter) categoriesList.getAdapter();
		// CursorAdapter.getItem moves the shared cursor to index and returns it, so fromCursor
		// reads that row; the map lookup then replaces the selected flag.
		Category category = new CategoryDao().fromCursor((Cursor) adapter.getItem(index));
		category.selected = adapter.isSelected(category.id);
		return category;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the menu is built so that onCreateOptionsMenu is called and the apply item
		// appears.
		setHasOptionsMenu(true);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.categoriesselectmaske_optionsmenu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void setAdapter(CategoriesSelectMaskeAdapter adapter) {
		categoriesList.setAdapter(adapter);		
	}

	@Override
	public void setListener(CategoriesSelectMaskeView.Listener listener) {
		this.listener  = listener;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.optionsmenu_apply:
				if (listener != null) listener.onApply();
				break;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	public int getItemCount() {
		// Counts the list's items, on screen or not, the range getCategory indexes into.
		return categoriesList.getCount();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the presenter restarts its loader each time the screen comes
		// back.
		if (listener != null) listener.onViewReady();
	}	
}
