/*
 * Stand-in for the optional wallet module (com.payu.olamoney) an app may bundle: only its build
 * information, by which the checkout finds it (and then asks for the wallet's phone number) and
 * the crash logger reports its version.
 */
package com.payu.olamoney;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.0-standin";

    private BuildConfig() {
    }
}
