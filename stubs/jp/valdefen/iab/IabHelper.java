/*
 * Stand-in for the maker's Google Play billing client (jp.valdefen.iab), which these machines do
 * not have. There is no store: what the install owns is kept in the app's data, and a new install
 * owns nothing. launchPurchaseFlow opens the store's buy screen with startActivityForResult; an
 * item is bought only when that screen comes back RESULT_OK, and any other result is a cancel.
 * An item already owned answers 7 at once; consuming an item that is not owned answers 8.
 * The asynchronous calls answer later, on the main thread.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper
{
    private static final String TAG = "IabHelper";
    private static final String KEY_OWNED = "owned";
    private static final String ACTION_BUY = "jp.valdefen.iab.BUY";
    private static final String EXTRA_SKU = "sku";

    private final SharedPreferences store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pendingRequestCode = -1;
    private String pendingSku;
    private OnIabPurchaseFinishedListener pendingListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    // The public key would verify the store's signatures; the stand-in has none to verify.
    public IabHelper(Context context, String base64PublicKey) {
        store = context.getSharedPreferences("iab_purchases", Context.MODE_PRIVATE);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        Log.i(TAG, "setup");
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void dispose() {
        Log.i(TAG, "dispose");
        pendingListener = null;
    }

    // The stand-in holds no lock between asynchronous calls, so there is nothing to end.
    public void flagEndAsync() {
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        Log.i(TAG, "queryInventory");
        final Inventory inventory = new Inventory(owned());
        handler.post(new Runnable() {
            @Override public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        Set<String> owned = owned();
        final IabResult result = owned.remove(purchase.getSku())
                ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                : new IabResult(8, "Item not owned");
        store.edit().putStringSet(KEY_OWNED, owned).apply();
        handler.post(new Runnable() {
            @Override public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (owned().contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(7, "Item already owned"), null);
            return;
        }
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingListener = listener;
        act.startActivityForResult(new Intent(ACTION_BUY).putExtra(EXTRA_SKU, sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != pendingRequestCode || pendingListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = pendingListener;
        pendingRequestCode = -1;
        pendingListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(1, "User canceled"), null);
            return true;
        }
        Set<String> owned = owned();
        owned.add(pendingSku);
        store.edit().putStringSet(KEY_OWNED, owned).apply();
        Log.i(TAG, "purchased " + pendingSku);
        listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(pendingSku));
        return true;
    }

    private Set<String> owned() {
        return new HashSet<String>(store.getStringSet(KEY_OWNED, new HashSet<String>()));
    }
}
