// Stand-in for the IMA SDK (not served by any registry): the ad event type the IMA ads loader's
// builder takes a listener for. The ads loader stand-in never reports events.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
