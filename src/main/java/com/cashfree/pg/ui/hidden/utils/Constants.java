/*
 * Holds a static map from lowercase netbanking codes to short display names, filled once when the
 * class loads.
 */
package com.cashfree.pg.ui.hidden.utils;

import java.util.HashMap;

public class Constants {
    public static final HashMap<String, String> nbArray = new HashMap<>();

    static {
        nbArray.put("kotak", "Kotak");
        nbArray.put("hdfc", "HDFC");
        nbArray.put("sbi", "SBI");
        nbArray.put("icici", "ICICI");
        nbArray.put("union", "UBI");
        nbArray.put("pnbr", "PNB Retail");
    }
}
