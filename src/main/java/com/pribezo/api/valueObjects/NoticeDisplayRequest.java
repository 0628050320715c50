/*
 * Body of the noticeDisplay call, naming the notice that was shown by its notice_id.
 */
package com.pribezo.api.valueObjects;

public class NoticeDisplayRequest extends RequestBase {
    public String notice_id;

    public NoticeDisplayRequest() {
        super();
        this.request_type = "noticeDisplay";
    }
}
