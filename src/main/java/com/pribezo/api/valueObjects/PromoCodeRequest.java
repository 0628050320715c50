/*
 * Body of the applyPromoCode call, carrying the entered code in promo_code.
 */
package com.pribezo.api.valueObjects;

public class PromoCodeRequest extends RequestBase {
    public String promo_code;

    public PromoCodeRequest() {
        super();
        this.request_type = "applyPromoCode";
    }
}
