/*
 * Request body for getCashLocations, adding a zip code to the base fields.
 */
package com.pribezo.api.valueObjects;

public class CashLocationsRequest extends RequestBase {
    public String zip;

    public CashLocationsRequest() {
        super();
        this.request_type = "getCashLocations";
    }

}
