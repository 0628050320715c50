/*
 * Body of the logAction call. ActivityBase.logAction sets action_type and leaves device_id,
 * latitude and longitude null.
 */
package com.pribezo.api.valueObjects;

public class LogActionRequest extends RequestBase {
    public String action_type;
    public String device_id;
    public String latitude;
    public String longitude;

    public LogActionRequest() {
        super();
        this.request_type = "logAction";
    }
}
