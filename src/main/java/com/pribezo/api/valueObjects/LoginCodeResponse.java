/*
 * Reply of the getLoginCode call. The campaign fields, in English and Spanish, describe an offer
 * together with its page url.
 */
package com.pribezo.api.valueObjects;

public class LoginCodeResponse extends ResponseBase {
    public String campaign_offer_url;
    public String campaign_copy;
    public String campaign_copy_spanish;
    public String campaign_button;
    public String campaign_button_spanish;
}
