// Stands in for the Google Play store behind the billing client (billing 5.1.0's BillingClientImpl,
// which binds to the store's billing service): it connects, answers the details of the in-app
// products asked for from its own product list, reports no owned purchases and ends every purchase
// flow as cancelled by the user. Only a test's call to payNextFlow() makes the next flow end bought.
package stubs.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces the billing client's store link in Robolectric tests: where the real client binds to
 * the Play Store billing service and relays its answers, this shadow connects at once with OK,
 * builds product details only from its fixed PRODUCTS table, reports no owned purchases and
 * acknowledges with OK, posting every answer to the main looper.
 */
@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class ShadowBillingClient {
    /** The store's products: id, title, price. */
    private static final String[][] PRODUCTS = {
        {"tour_2_full", "Burg und Mühle", "3,99 €"},
        {"tour_5_full", "Stadtmauer", "2,49 €"},
    };

    private static boolean payNextFlow;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean connected;

    /** The user pays in the next purchase flow (a test's own call; cleared by reset()). */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    public static void reset() {
        payNextFlow = false;
    }

    @Implementation
    protected void __constructor__(String version, boolean pendingPurchases, Context context,
            PurchasesUpdatedListener listener, @ClassName("com.android.billingclient.api.zzc") Object alternativeBilling) {
        this.listener = listener;
    }

    @Implementation
    protected void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Implementation
    protected boolean isReady() {
        return connected;
    }

    @Implementation
    protected void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (params.getSkusList().contains(product[0])) details.add(details(product, params.getSkuType()));
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Implementation
    protected void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    /**
     * Unlike the real client, no purchase screen opens: the call returns OK at once, then reports
     * a user cancel, or, after payNextFlow(), one unacknowledged purchase per product; the flag is
     * used up either way.
     */
    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid = payNextFlow;
        payNextFlow = false;
        List<Purchase> purchases = new ArrayList<>();
        if (paid) for (SkuDetails sku : skuDetails(params)) purchases.add(purchase(sku.getSku()));
        main.post(() -> listener.onPurchasesUpdated(
                result(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), paid ? purchases : null));
        return result(BillingResponseCode.OK);
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static SkuDetails details(String[] product, String type) {
        try {
            return new SkuDetails(new JSONObject().put("productId", product[0]).put("type", type)
                    .put("title", product[1]).put("price", product[2]).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(String sku) {
        try {
            return new Purchase(new JSONObject().put("productId", sku).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + sku).put("acknowledged", false).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The products of the flow: BillingFlowParams keeps the SkuDetails set on its builder in a list. */
    private static List<SkuDetails> skuDetails(BillingFlowParams params) {
        for (Field field : BillingFlowParams.class.getDeclaredFields()) {
            if (field.getType() != ArrayList.class) continue;
            field.setAccessible(true);
            try {
                List<SkuDetails> skus = new ArrayList<>();
                for (Object item : (List<?>) field.get(params)) if (item instanceof SkuDetails) skus.add((SkuDetails) item);
                return skus;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return Collections.emptyList();
    }
}
