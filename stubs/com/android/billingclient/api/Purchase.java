// Stand-in for Google Play Billing (a billing service, not served here); see BillingClient.
// A purchase held by the stand-in store, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase
{
    private final JSONObject json;

    Purchase(JSONObject json)
    {
        this.json = json;
    }

    public String getOriginalJson()
    {
        return json.toString();
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged()
    {
        return json.optBoolean("acknowledged");
    }

    public List<String> getProducts()
    {
        JSONArray productIds = json.optJSONArray("productIds");
        List<String> products = new ArrayList<>();
        for (int i = 0; i < productIds.length(); i++)
        {
            products.add(productIds.optString(i));
        }
        return products;
    }
}
