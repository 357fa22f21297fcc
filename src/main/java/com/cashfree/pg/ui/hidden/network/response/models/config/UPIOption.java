/*
 * Reads the UPI settings from a config JSON object into two flags that default to true. Any value
 * the JSON lacks or fails to parse keeps its default.
 */
package com.cashfree.pg.ui.hidden.network.response.models.config;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.ui.hidden.network.response.ISerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPIOption implements ISerializable {

    private boolean isActive = true;

    private boolean isCollectEnabled = true;

    public boolean isActive() {
        return isActive;
    }

    public boolean isCollectEnabled() {
        return isCollectEnabled;
    }


    @Override
    public void fromJSONObject(JSONObject jsonObj) {
        try {
            JSONObject paymentObject = jsonObj.getJSONObject("paymentSettings");
            JSONObject paymentModesObject = paymentObject.getJSONObject("paymentModes");
            // This is read from the top-level object, and only after both nested lookups succeed,
            // so a missing paymentSettings or paymentModes leaves this flag true.
            isCollectEnabled = jsonObj.getBoolean("isCollectEnabled");
            JSONArray paymentDetailsArray = paymentModesObject.getJSONArray("UPI");
            if (paymentDetailsArray.length() > 0) {
                isActive = paymentDetailsArray.getJSONObject(0).getBoolean("isActive");
            }
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("PaymentModes", e.getMessage());
        }
    }
}
