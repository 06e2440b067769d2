/*
 * Stand-in for the ad service's listener (not served by any registry here). The stand-in's ads
 * never load, so nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
