/*
 * A boxed Integer, so retryCount is null until set rather than zero.
 */
package com.payu.india.Model;

public class MerchantInfo {
    public Integer retryCount;
}
