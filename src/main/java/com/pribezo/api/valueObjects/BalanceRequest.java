/*
 * Body of the getBalance call; action can carry a logAction body along with it.
 */
package com.pribezo.api.valueObjects;

public class BalanceRequest extends RequestBase {
    public LogActionRequest action;

    public BalanceRequest() {
        super();
        this.request_type = "getBalance";
    }
}
