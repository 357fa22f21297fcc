/*
 * Two public lists, both null until set: one of scheme names and one of conversions.
 */
package com.payu.india.Model;

import java.util.ArrayList;

/** Card schemes that may pay in their own currency and the converted amounts. */
public class LookupDetails {
    public ArrayList<String> supportedCardSchemes;
    public ArrayList<McpConversionBean> mcpConversionBeans;
}
