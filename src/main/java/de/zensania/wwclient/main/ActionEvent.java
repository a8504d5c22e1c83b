package de.zensania.wwclient.main;

import de.zensania.wwclient.contracts.ValueProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Description of Action parameters and values (global interface).
 *
 */
public class ActionEvent implements ValueProvider {
    private String name = null;
    private Map<String, Object> data = null;

    /**
     * Instantiate a new event with a name
     *
     * @param name Event name
     */
    public ActionEvent(String name) {
        this.name = name;
        // The map is created here and never replaced, so the null checks below always pass.
        this.data = new HashMap<>();
    }

    @Override
    public Object getValue(String name) {
        // A key that was never put returns null. Putting the same key twice keeps the last value.
        return (this.data != null ? this.data.get(name) : null);
    }

    /**
     * Get the name of this event
     *
     * @return Event name
     */
    @Override
    public String getKey() {
        return this.name;
    }

    /**
     * Associate a value with this event
     *
     * @param key   Value name
     * @param value Corresponding value
     */
    public void putValue(String key, Object value) {
        if (this.data != null) {
            this.data.put(key, value);
        }
    }


}
