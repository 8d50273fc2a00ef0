/*
 * Connects the app to Google Play's billing service and turns its Bundle replies into
 * BillingResult, InAppItems and Purchase objects. startSetup must run first: its ServiceConnection
 * fills mService, which the inventory query and the purchase flow then call. Those two operations
 * share one busy marker, asyncOperation, which flagStartAsync sets and flagEndAsync clears, so
 * only one of them runs at a time. The inventory query works on its own thread and answers through
 * the main-thread handler. The purchase flow hands off to Play's screen and ends only when the
 * activity passes the screen's result to handleActivityResult.
 */
package eu.ixtetro.BillingTools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * The app's side of Google Play in-app billing (API version 3): binds to Play's billing service,
 * reads the owned purchases, runs the purchase flow and turns its result into a Purchase. A
 * purchase counts only when its signature verifies with the app's public key.
 */
public class BillingService {

    /**
     * Codes 0 and 1 come from Play itself. The negative codes are raised here for failures that
     * Play doesn't report, so a BillingResult can carry either kind in one int.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_BILLING_UNAVAILABLE = -1009;

    private static final String TAG = "BillingService";
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, InAppItems inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Thrown when an operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String base64Key;
    /**
     * Lets the inventory worker thread deliver its listener call on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until startSetup's connection arrives, and null again after a disconnect.
     */
    private IInAppBillingService mService;
    private ServiceConnection serviceConnection;
    /**
     * Becomes true only when isBillingSupported answers 0; any failed setup leaves it false.
     */
    private boolean setupDone = false;
    /**
     * Name of the running operation, or null when none is running; only the synchronized flag
     * methods change it.
     */
    private String asyncOperation = null;
    /**
     * Together with purchaseListener, this remembers the launched purchase so that
     * handleActivityResult can match its result; a non-null listener means a purchase is pending.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public BillingService(Context context, String base64Key) {
        // The application context outlives any one activity, so the binding and the package name
        // stay usable after the calling screen closes.
        this.context = context.getApplicationContext();
        this.base64Key = base64Key;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public IInAppBillingService getMService() {
        return mService;
    }

    /** Binds to Play's billing service and checks that it sells in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                BillingResult result;
                try {
                    if (mService == null) {
                        result = new BillingResult(IABHELPER_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                    } else {
                        // Asks whether billing API version 3 supports in-app items for this
                        // package. Any answer other than 0 leaves setupDone false and is passed on
                        // as the result code.
                        int response = mService.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                        setupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new BillingResult(response, setupDone ? "Setup successful." : "In-app billing not supported.");
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // The listener hears the outcome only after the connection is made, never during
                // the startSetup call itself, except when binding fails below.
                if (listener != null) listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // setPackage makes the intent explicit, because newer Android versions refuse to bind
        // implicit service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            // bindService returns false when no such service exists; a SecurityException is
            // treated the same way.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // onServiceConnected won't be called after a failed bind, so the listener is told here at
        // once.
        if (!bound && listener != null) {
            listener.onIabSetupFinished(new BillingResult(IABHELPER_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Throws without touching the marker when another operation holds it. For example, with a
     * query running, launchPurchaseFlow throws a message that names "refresh inventory".
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /** Reads the owned purchases on a worker thread and answers on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The marker is set on the caller's thread before the worker starts, so a second call made
        // right away already finds it busy.
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            InAppItems inventory = new InAppItems();
            BillingResult result;
            try {
                // A null continuation token asks for the list from its start.
                Bundle owned = mService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
                int response = owned.getInt("RESPONSE_CODE");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // For example, response 0 with a missing list gives IABHELPER_BAD_RESPONSE
                // (-1002), while response 7 is passed on as 7.
                if (response != BILLING_RESPONSE_RESULT_OK || data == null || signatures == null) {
                    result = new BillingResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Error refreshing inventory.");
                } else {
                    boolean verificationFailed = false;
                    // The two lists are paired by index: signature i belongs to data i. An item
                    // that fails verification is skipped, but the remaining verified items are
                    // still added.
                    for (int i = 0; i < data.size(); i++) {
                        if (verifyPurchase(data.get(i), signatures.get(i))) {
                            inventory.addPurchase(new Purchase(data.get(i)));
                        } else {
                            Log.w(TAG, "Purchase signature verification FAILED. Not adding item.");
                            verificationFailed = true;
                        }
                    }
                    // The result is -1003 if any item failed, even though the inventory still
                    // holds the items that verified.
                    result = verificationFailed ? new BillingResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.")
                            : new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                }
            } catch (RemoteException e) {
                result = new BillingResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                // A JSON error in one item stops the loop, and items added before it stay in the
                // inventory.
                result = new BillingResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            // The marker is cleared before the post, so the listener may start another operation
            // from its callback.
            flagEndAsync();
            final BillingResult finalResult = result;
            // The inventory is handed over even on failure, and may then be empty or partial.
            mainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        }).start();
    }

    /** Starts Play's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String payload) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        BillingResult failure;
        try {
            // Play keeps the payload with the purchase, and it comes back in the purchase data as
            // developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts, so that handleActivityResult can recognise the
                // result.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returning here leaves the marker set; for a launched flow, only
                // handleActivityResult clears it.
                return;
            }
            failure = new BillingResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            failure = new BillingResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new BillingResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Any failure before the screen opens clears the marker and tells the listener at once,
        // with a null purchase.
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(failure, null);
    }

    /** Turns the purchase screen's result into a purchase or a failure; false if it is not ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes or when no purchase is pending, and leaves the
        // marker and the listener untouched.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Clearing the listener before the call means a second delivery of the same result returns
        // false.
        purchaseListener = null;
        flagEndAsync();
        // Null data or a missing RESPONSE_CODE extra counts as 0.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Success needs all three: RESULT_OK, response 0 and purchase data present. Only then is
        // the signature checked.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new BillingResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            listener.onIabPurchaseFinished(new BillingResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** True only when the signature of the purchase data verifies with the app's public key. */
    boolean verifyPurchase(String signedData, String signature) {
        // Null or empty data, key or signature gives false before any crypto runs.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is rebuilt on each call from its base64 X.509 encoding. Play signs purchase
            // data with SHA1withRSA.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON exactly as received, so the data
            // must not be reparsed or re-encoded before this check.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature could not be checked: " + e);
            return false;
        }
    }
}
