/*
 * Checks and reports permissions for one screen. The screen calls checkPermission before it reads
 * storage, then passes the answer to its own permission request to fuckWithPermResult. That method
 * does nothing but show a toast on refusal and never asks again.
 */
package com.normeto.advanced.convertor.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Checks the permissions a screen needs and receives the answer to the request the screens send
 * with code 2.
 */
public class PermissionsManager {
    /**
     * Answers that carry any other request code are ignored, so the screen's request has to use
     * this value.
     */
    private static final int REQUEST_CODE = 2;

    private final Activity activity;
    private final String[] permissions;

    public PermissionsManager(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * True only when every permission given to this manager is granted.
     */
    public boolean checkPermission() {
        // Returns false at the first missing permission; an empty array passes.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty answer means the request was interrupted, which refuses it too.
     */
    public void fuckWithPermResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        boolean granted = grantResults.length > 0;
        // Each result is ANDed in, so [GRANTED, DENIED] gives true && false = false and the toast
        // shows.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            Toast.makeText(activity, "Storage access was refused: videos cannot be read or converted",
                    Toast.LENGTH_LONG).show();
        }
    }
}
