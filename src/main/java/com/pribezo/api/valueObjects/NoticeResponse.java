package com.pribezo.api.valueObjects;

/**
 * notice is null when the server has nothing to show.
 */
public class NoticeResponse extends ResponseBase {
    public Notice notice;

    public class Notice {
        public String notice_id;
        public String interval_seconds;
        public String display_text;
        public String display_text_spanish;
        public String description;
        public String description_spanish;
        public String hyperlink;
    }
}
