/*
 * Reply of the cash locations call: retailers with address, phone and position. The array is null
 * when the reply leaves it out.
 */
package com.pribezo.api.valueObjects;

/**
 * Coordinates and distance arrive as strings.
 */
public class CashLocationsResponse extends ResponseBase {
    public CashLocation[] cash_locations;

    public class CashLocation {
        public String retailer;
        public String street;
        public String city;
        public String distance;
        public String phone;
        public String latitude;
        public String longitude;
    }
}
