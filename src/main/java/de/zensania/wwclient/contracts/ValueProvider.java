/*
 * Declares an interface that exposes a key and returns values looked up by string key.
 */
package de.zensania.wwclient.contracts;

public interface ValueProvider {
    public Object getValue(String key);
    public String getKey();
}
