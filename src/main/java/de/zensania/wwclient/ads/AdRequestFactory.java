/*
 * Builds a new ad request on every call, with no options set on the builder.
 */
package de.zensania.wwclient.ads;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the request for the banner of the main screen.
 */
public class AdRequestFactory {

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }
}
