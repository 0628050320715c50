/*
 * Reply of the noticeDisplay call, holding only the shared status and error fields.
 */
package com.pribezo.api.valueObjects;

public class NoticeDisplayResponse extends ResponseBase {
}
