package de.zensania.wwclient.categories.selectmaske;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import de.zensania.wwclient.model.Category;

/**
 * Contract between presenter and fragment. The presenter reads the selection back through
 * getItemCount and getCategory.
 */
public interface CategoriesSelectMaskeView {

	/**
	 * Listener for relevant events
	 *
	 */
	public interface Listener {

		/**
		 * Called when the apply options menu item is chosen.
		 */
		public void onApply();

		public void onCancel();

		/**
		 * Called by the fragment after its superclass call; the listener then uses getToolbar.
		 */
		public void onViewReady();

	}
	
	/**
	 * Returns the instance as a Android Fragment
	 * @return Fragment
	 */
	public Fragment asFragment();
	
	/**
	 * Sets the Adapter
	 * @param adapter
	 */
	public void setAdapter(CategoriesSelectMaskeAdapter adapter);
	
	/**
	 * Listener for viewing the toplevel 
	 * events
	 */
	public void setListener(Listener listener);
	
	/**
	 * Get the Toolbar
	 */
	public Toolbar getToolbar();

	/**
	 * Get the listview-element-count
	 * @return
	 */
	public int getItemCount();

	/**
	 * Get one category
	 * @param index
	 * @return
	 */
	public Category getCategory(int index);
	
}
