/*
 * A plain holder; callers set the command, its vars and hash directly.
 */
package com.payu.india.Model;

/** A merchant web-service call: the command, its variables and the merchant's hash over them. */
public class MerchantWebService {
    public String key, command, var1, var2, var3, var5, hash;
}
