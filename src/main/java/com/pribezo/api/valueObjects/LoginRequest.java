/*
 * Body of the login call, adding no fields to the shared ones.
 */
package com.pribezo.api.valueObjects;

public class LoginRequest extends RequestBase {
    public LoginRequest() {
        super();
        this.request_type = "login";
    }
}
