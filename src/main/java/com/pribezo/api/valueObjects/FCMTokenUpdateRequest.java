/*
 * Body of the updateFCMToken call, sending the device's push token in fcm_token.
 */
package com.pribezo.api.valueObjects;

public class FCMTokenUpdateRequest extends RequestBase {
    public String fcm_token;

    public FCMTokenUpdateRequest() {
        super();
        this.request_type = "updateFCMToken";
    }
}
