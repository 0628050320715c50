/*
 * Reply of the updateFCMToken call, holding only the shared status and error fields.
 */
package com.pribezo.api.valueObjects;

public class FCMTokenUpdateResponse extends ResponseBase {
}
