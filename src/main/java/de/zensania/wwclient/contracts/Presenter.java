package de.zensania.wwclient.contracts;

/**
 * Receives the events of its view through handleEvent, and is started through start.
 */
public interface Presenter {

    public void handleEvent(ValueProvider event);
    public void start();

}
