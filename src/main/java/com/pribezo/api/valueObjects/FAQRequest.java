/*
 * Body of the getFAQ call; lang stays "english" unless the caller changes it.
 */
package com.pribezo.api.valueObjects;

public class FAQRequest extends RequestBase {
    public String lang = "english";

    public FAQRequest() {
        super();
        this.request_type = "getFAQ";
    }
}
