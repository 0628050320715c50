/*
 * Reply of the applyPromoCode call, with a message and an effect, both as text.
 */
package com.pribezo.api.valueObjects;

public class PromoCodeResponse extends ResponseBase {
    public String message;
    public String effect;
}
