/*
 * Body of the verifyEmail call, carrying the address to check in email.
 */
package com.pribezo.api.valueObjects;

public class EmailVerifyRequest extends RequestBase {
    public String email;

    public EmailVerifyRequest() {
        super();
        this.request_type = "verifyEmail";
    }
}
