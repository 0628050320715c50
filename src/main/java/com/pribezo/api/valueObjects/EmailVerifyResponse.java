/*
 * Reply of the verifyEmail call, holding only the shared status and error fields.
 */
package com.pribezo.api.valueObjects;

public class EmailVerifyResponse extends ResponseBase {
}
