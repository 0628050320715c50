package com.pribezo.utils;

import android.content.Context;
import android.os.Build;

public class DeviceUtil {

    /**
     * Maker and model, as in "Google Pixel 4"; the model alone when it already starts with the
     * maker's name.
     */
    public static String getDeviceDisplayName(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }

        return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;
    }
}
