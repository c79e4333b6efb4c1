// Stand-in for Google Play Billing (a billing service, not served here); see BillingClient.
// A product of the stand-in store's catalog, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails
{
    private final JSONObject json;

    ProductDetails(JSONObject json)
    {
        this.json = json;
    }

    public String getProductId()
    {
        return json.optString("productId");
    }

    public String getProductType()
    {
        return json.optString("type");
    }

    /** Null for a one-time product, as it has no offers. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null)
        {
            return null;
        }
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++)
        {
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return list;
    }

    @Override
    public String toString()
    {
        return json.toString();
    }

    public static class SubscriptionOfferDetails
    {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json)
        {
            this.json = json;
        }

        public String getBasePlanId()
        {
            return json.optString("basePlanId");
        }

        /** Null for the base plan's own offer. */
        public String getOfferId()
        {
            return json.optString("offerId", null);
        }

        public String getOfferToken()
        {
            return json.optString("offerToken");
        }
    }
}
