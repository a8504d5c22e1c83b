/*
 * Runs the category selection screen for one site and returns the chosen category ids. onCreate
 * loads the preselected ids from the intent into a map, then attaches the fragment; when the
 * fragment resumes, onViewReady sets up the toolbar and restarts the loader. The first finished
 * load creates the adapter around the shared map, and later loads swap its cursor. onApply walks
 * every row and finishes with the selected ids, or shows a dialog when none are selected.
 */
package de.zensania.wwclient.categories.selectmaske;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import de.zensania.wwclient.R;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.model.Category;
import de.zensania.wwclient.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoriesSelectMaskePresenter extends AppCompatActivity 
	implements LoaderManager.LoaderCallbacks<Cursor>, CategoriesSelectMaskeView.Listener {

	private long articleId = 0;
	private long siteId = 0;
	private int loaderId = 1;
	
	private CategoriesSelectMaskeView view = null;
	
	private CategorySelector selector = null;

	private CategoriesSelectMaskeAdapter adapter = null;
	
	/**
	 * Shared by reference with the adapter, whose toggles put and remove entries, so onApply sees
	 * the user's changes.
	 */
	private Map<Long, Category> selectedCategories = null;
	
	/**
	 * Attach Fragment to the Toplevel Container
	 * @param containerId
	 */
	public void attachFragment(int containerId) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		if (view == null) view = new CategoriesSelectMaskeFragment();
		
		if (selector == null) selector = new DefaultCategorySelector();
		
		if (view != null) {
			view.setListener(this);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(containerId, view.asFragment());
			fragmentTransaction.commit();
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		Loader<Cursor> retval = null;		
		// With no site id no loader is built; onViewReady only restarts the loader when siteId is
		// above zero.
		if (siteId != 0) {
			Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, "CAT");
			String[] constraint = new String[] { String.valueOf(siteId) };
			retval = new CursorLoader(this
					, uri
					, null
					, "CATSITID=?"
					, constraint
					, "CATSORT ASC "
					);
		}
	return retval;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (adapter != null) {
			adapter.swapCursor(data);
		} else {
			// The map is passed in only here; swapCursor later keeps the same adapter and map, so
			// selections survive a reload.
			adapter = new CategoriesSelectMaskeAdapter(this, data, selectedCategories);
			view.setAdapter(adapter);
		}
	}

	@Override
	public void onViewReady() {
		if (view != null) {
			setSupportActionBar(view.getToolbar());	
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		
		if (siteId > 0 ) {
			getSupportLoaderManager().restartLoader(loaderId, null, this);
		}
	}

	@Override
	public void onApply() {
		List<String> itemsToStore = new ArrayList<String>();
		if (view != null) {
			int itemCount = view.getItemCount();
			// Example: with rows for ids 3, 5 and 9 and the map holding 3 and 9, the list becomes
			// "3", "9" in CATSORT order.
			for (int i = 0; i < itemCount; i++) {
				Category category = view.getCategory(i);
				if (category.selected) itemsToStore.add(String.valueOf(category.id));
			}
		}
		if (itemsToStore.size() == 0) {
			AppUtils.showDialog(this, 0 , R.string.categoriesselectmaske_choose_category);
		} else {
			Intent iData = new Intent();
			iData.putStringArrayListExtra("CatidList", (ArrayList<String>)itemsToStore);
			setResult(RESULT_OK, iData);
			finish();
		}
	}

	@Override
	public void onCancel() {
		finish();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		articleId = intent.getLongExtra("ARTID" , 0);
		siteId = intent.getLongExtra("SITID" , 0);
		// The intent must carry CatidList, possibly empty; each entry goes through Long.parseLong,
		// which throws on text that is not a number.
		List<String> catidList = intent.getStringArrayListExtra("CatidList");
		selectedCategories = new android.support.v4.util.ArrayMap<Long, Category>();
		CategoryDao categoryStore = new CategoryDao();
		for (String catid : catidList) {
			Category cat = categoryStore.getCategory(this, Long.parseLong(catid));
			selectedCategories.put(cat.id, cat);
		}
		// Called after the map is filled so that the adapter created on the first load already
		// shows the preselection.
		attachFragment(android.R.id.content);
	}

}
