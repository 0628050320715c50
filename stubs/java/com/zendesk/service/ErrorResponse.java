// Stand-in for the Zendesk SDK's ErrorResponse, for running the app under Robolectric here;
// not the real SDK.
package com.zendesk.service;

public class ErrorResponse {
    private final String reason;

    public ErrorResponse(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
