package com.pribezo.api.valueObjects;

/**
 * Every API answer: status "success", or an error_code with its error_message. apk_deep_link is
 * where a newer build of the app can be had.
 */
public class ResponseBase {
    public String status;
    public String error_code;
    public String error_message;
    public String apk_deep_link;
}
