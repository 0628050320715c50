/*
 * Gson target for the balance reply: the user's name, verification and lifeline flags, the
 * per-plan and total balances, and a list of display components. Fields without @SerializedName
 * are matched to JSON keys by their exact field names, while the nested balance objects use
 * upper-case keys; Gson skips any key that has no matching field.
 */
package com.pribezo.api.valueObjects;

import com.google.gson.annotations.SerializedName;

public class BalanceResponse extends ResponseBase {
    public String email_verified_y_n;
    public String firstName;
    public String lastName;
    public String lifeline_status;
    /**
     * Boxed, so a missing key leaves it null rather than 0.
     */
    @SerializedName("days_since_last_activity")
    public Integer daysSinceLastActivity;
    public Balances balances;
    public Component[] components;

    public class Balances
    {
        @SerializedName("PLANBALANCES")
        public PlanBalance[] planBalances;

        @SerializedName("TOTALBALANCE")
        public TotalBalance totalBalance;
    }

    public class PlanBalance {
        @SerializedName("PLANCODE")
        public String code;

        @SerializedName("TARIFFNAME")
        public String name;

        @SerializedName("BALANCES")
        public Balance[] balances;
    }

    /**
     * Only the expiry is read from each plan balance entry, and any other keys in it are dropped.
     */
    public class Balance {
        @SerializedName("VALIDTO")
        public String validTo;
    }

    /**
     * All totals, allotments and the latest expiry arrive as strings and are kept unparsed.
     */
    public class TotalBalance {
        @SerializedName("TEXT")
        public String balanceText;

        @SerializedName("DATA")
        public String balanceData;

        @SerializedName("TALK")
        public String balanceTalk;

        @SerializedName("MAX_VALIDTO")
        public String maxValidTo;

        @SerializedName("TEXT_ALLOTMENT")
        public String allotmentText;

        @SerializedName("DATA_ALLOTMENT")
        public String allotmentData;

        @SerializedName("TALK_ALLOTMENT")
        public String allotmentTalk;
    }

    public class Component {
        @SerializedName("component_id")
        public String componentId;

        @SerializedName("component_type")
        public String componentType;

        @SerializedName("description")
        public String description;

        @SerializedName("description_spanish")
        public String descriptionSpanish;

        @SerializedName("display_text")
        public String displayText;

        @SerializedName("display_text_spanish")
        public String displayTextSpanish;

        @SerializedName("hyperlink")
        public String url;

        @SerializedName("location_desc")
        public String locationDescription;

        @SerializedName("location_id")
        public String locationId;

        /**
         * Kept as a string, so compared as text "10" would sort before "2".
         */
        @SerializedName("sort_order")
        public String sortOrder;
    }
}
