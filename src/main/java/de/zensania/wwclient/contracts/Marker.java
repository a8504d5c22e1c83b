/*
 * Declares an empty interface that types can implement without adding methods.
 */
package de.zensania.wwclient.contracts;

public interface Marker {

}
