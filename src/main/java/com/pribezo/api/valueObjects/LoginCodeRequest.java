/*
 * Body of the getLoginCode call, which asks for a sign-in code; it has no fields of its own.
 */
package com.pribezo.api.valueObjects;

public class LoginCodeRequest extends RequestBase {
    public LoginCodeRequest() {
        super();
        this.request_type = "getLoginCode";
    }
}
