/*
 * Body of the getPayslipURL call, adding no fields to the shared ones.
 */
package com.pribezo.api.valueObjects;

public class PayslipURLRequest extends RequestBase {
    public PayslipURLRequest() {
        super();
        this.request_type = "getPayslipURL";
    }
}
