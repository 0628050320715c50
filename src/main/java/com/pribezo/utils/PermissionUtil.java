/*
 * Keeps a process-wide map of permission results and runs the runtime permission request for an
 * activity. checkPermission records a result itself only when the permission is already granted.
 * The system prompt's result comes back to the activity under request code PERMISSIONS_REQUEST and
 * must be recorded with allow or deny before isAllowed can report it.
 */
package com.pribezo.utils;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class PermissionUtil {
    public static HashMap<String, Boolean> permissions = new HashMap<String, Boolean>();
    public static final int PERMISSIONS_REQUEST = 1;

    public static void checkPermission(final AppCompatActivity activity, final String permission, String rationale) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog shows only when the system reports that the user refused before
            // without choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle("Permission Request");
                dialog.setMessage("We need the following permission: " + permission + "\nRationale: " + rationale);

                // The request is made on dismiss, so tapping OK, pressing back or touching outside
                // the dialog all lead to the system prompt.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSIONS_REQUEST);
                    }
                });

                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                dialog.show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSIONS_REQUEST);
            }
        } else {
            allow(permission);
        }
    }

    public static void allow(String permission) {
        permissions.put(permission, true);
    }

    public static void deny(String permission) {
        permissions.put(permission, false);
    }

    public static boolean isAllowed(String permission) {
        // A permission that was never recorded counts as not allowed.
        if (permissions.containsKey(permission)) {
            return permissions.get(permission);
        }

        return false;
    }
}
