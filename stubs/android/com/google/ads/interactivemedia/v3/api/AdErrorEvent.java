// Stand-in for the IMA SDK (not served by any registry): the ad error type the IMA ads loader's
// builder takes a listener for. The ads loader stand-in never reports errors.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
