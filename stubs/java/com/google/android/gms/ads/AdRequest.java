/*
 * Stand-in for the AdMob client's AdRequest (com.google.android.gms.ads): an empty request.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
