/*
 * Holds the ad unit id both activities give their interstitial ads.
 */
package com.normeto.advanced.convertor;

public class Global  {
    public static String ADMOB_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
}
