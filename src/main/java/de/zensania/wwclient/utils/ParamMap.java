/*
 * Wraps a public, mutable HashMap from string keys to values of any type.
 */
package de.zensania.wwclient.utils;

import java.util.HashMap;
import java.util.Map;

public class ParamMap {
    public Map<String, Object> values = null;

    public ParamMap() {
        this.values = new HashMap<>();
    }
}
