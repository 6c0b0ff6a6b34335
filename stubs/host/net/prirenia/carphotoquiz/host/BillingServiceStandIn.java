// Stand-in for the Play Store's in-app billing service behind the anjlab library, bound through
// Robolectric as the device's Play Store would be. It answers product details from a small list
// and answers unpaid: it owns no purchases and refuses every buy intent.
package net.prirenia.carphotoquiz.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Answers every call with a fixed result and ignores the API version and package name it is given.
 * Billing always reports supported, product details come from PRODUCTS, and purchases and purchase
 * history always come back as three empty lists.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Product id and price in US cents. */
    private static final Map<String, Integer> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("buying_coins_400", 99);
        PRODUCTS.put("buying_coins_1500", 199);
        PRODUCTS.put("buying_coins_3000", 299);
        PRODUCTS.put("buying_coins_3000_cheaper", 249);
        PRODUCTS.put("buying_coins_10000", 599);
        PRODUCTS.put("buying_coins_10000_cheaper", 499);
        PRODUCTS.put("off_ads", 199);
        PRODUCTS.put("unlock_all_levels", 299);
        PRODUCTS.put("unlock_all_packs", 399);
        PRODUCTS.put("open_pack_sports_cars", 149);
        PRODUCTS.put("open_pack_classic_cars", 99);
    }

    /** Binds this service for the billing library's intent, as the Play Store app would. */
    public static void register(Application application) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new BillingServiceStandIn());
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try {
            for (String sku : skus) {
                Integer cents = PRODUCTS.get(sku);
                // Only an "inapp" query gets details, so a "subs" query or an unknown id is
                // dropped and still answers RESULT_OK, possibly with an empty DETAILS_LIST; 249
                // cents, for example, gives "$2.49" and 2490000 micros.
                if (cents == null || !"inapp".equals(type)) {
                    continue;
                }
                details.add(new JSONObject()
                        .put("productId", sku).put("type", type).put("title", sku).put("description", sku)
                        .put("price", String.format(java.util.Locale.US, "$%d.%02d", cents / 100, cents % 100))
                        .put("price_currency_code", "USD")
                        .put("price_amount_micros", cents * 10000L).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }
}
