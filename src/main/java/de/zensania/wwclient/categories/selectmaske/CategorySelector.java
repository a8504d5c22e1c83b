/*
 * Declares an interface with no methods, implemented by DefaultCategorySelector.
 */
package de.zensania.wwclient.categories.selectmaske;

public interface CategorySelector {

}
