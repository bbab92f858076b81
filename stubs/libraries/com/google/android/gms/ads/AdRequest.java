/*
 * Stand-in for the ads SDK's AdRequest (an ad service is not rebuilt here): built by its Builder,
 * carries nothing to any server.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Both builder methods ignore their arguments here, whereas the SDK's builder keeps them
         * in the request it builds.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
