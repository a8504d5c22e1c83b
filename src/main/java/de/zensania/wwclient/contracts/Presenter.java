package de.zensania.wwclient.contracts;

/**
 * Started only after a value provider has been attached through attach.
 */
public interface Presenter {

    public void attach(ValueProvider provider);
    public void start();

}
