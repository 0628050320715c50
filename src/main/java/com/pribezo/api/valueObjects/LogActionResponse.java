/*
 * Reply of the logAction call; ActivityBase.logAction reads nothing from it.
 */
package com.pribezo.api.valueObjects;

public class LogActionResponse extends ResponseBase {
}
