/*
 * A plain branch record whose String fields stay null until set.
 */
package com.payu.india.Model;

/** A bank branch found by its IFSC code. */
public class IFSCCodeDetails {
    public String ifsc, bankName, branch, city, state, address;
}
