/*
 * A plain mutable holder; code starts at 0, so an untouched instance already reads as OK.
 */
package com.payu.india.Model;

/** A built request body, or why it could not be built (code 0 is OK); also the status of a response. */
public class PostData {
    public int code;
    public String status;
    public String result;
}
