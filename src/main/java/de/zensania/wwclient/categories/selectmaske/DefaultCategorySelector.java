/*
 * Implements CategorySelector with no members; attachFragment creates one when none is set.
 */
package de.zensania.wwclient.categories.selectmaske;

public class DefaultCategorySelector implements CategorySelector {

}
