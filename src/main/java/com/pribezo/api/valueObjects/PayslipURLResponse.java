/*
 * Reply of the getPayslipURL call; payslip_url is null when the reply leaves it out.
 */
package com.pribezo.api.valueObjects;

public class PayslipURLResponse extends ResponseBase {
    public String payslip_url;
}
