/*
 * Stand-in for Google's mobile ads SDK (no registry here serves it, and an ad service is not
 * rebuilt): an ad request, which carries nothing here since there is no ad server to send it to.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
