/*
 * Reply of the login call; lifeline_status is what ActivityBase.isLifelineCustomer tests.
 */
package com.pribezo.api.valueObjects;

public class LoginResponse extends ResponseBase {
    public String lifeline_status;
}
