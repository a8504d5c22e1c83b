package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request (an ad service, not served here); it carries nothing.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        /**
         * An empty request; the SDK's builder also takes targeting options.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
