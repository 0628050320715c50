/*
 * Body of the logCustomerInteraction call, adding no fields to the shared ones.
 */
package com.pribezo.api.valueObjects;

public class LogCustomerInteractionRequest extends RequestBase {
    public LogCustomerInteractionRequest() {
        super();
        this.request_type = "logCustomerInteraction";
    }
}
