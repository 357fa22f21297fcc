/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

public enum PayuBillingRule { EXACT, MAX }
