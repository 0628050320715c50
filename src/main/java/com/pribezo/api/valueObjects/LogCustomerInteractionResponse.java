/*
 * Reply of the logCustomerInteraction call, holding only the shared status and error fields.
 */
package com.pribezo.api.valueObjects;

public class LogCustomerInteractionResponse extends ResponseBase {
}
