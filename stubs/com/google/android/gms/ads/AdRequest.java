// Stand-in for the ad SDK's request, which no registry here serves: an empty value object.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
