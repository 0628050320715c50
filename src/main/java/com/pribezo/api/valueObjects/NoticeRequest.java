/*
 * Body of the getNotice call, which asks for a notice with no fields of its own.
 */
package com.pribezo.api.valueObjects;

public class NoticeRequest extends RequestBase {
    public NoticeRequest() {
        super();
        this.request_type = "getNotice";
    }
}
