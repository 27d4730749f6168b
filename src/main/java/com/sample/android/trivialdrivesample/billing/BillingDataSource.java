/*
 * Keeps one process-wide Play Billing client and mirrors the state and product details of each
 * known SKU into LiveData for the UI. The constructor registers a state and a details LiveData for
 * every in-app and subscription SKU, then connects. A successful setup queries SKU details and
 * current purchases. Purchase lists, from those queries and from onPurchasesUpdated, pass through
 * processPurchaseList, which sets states and then acknowledges or consumes; those callbacks
 * publish SKU lists on newPurchase and purchaseConsumed. Progress of setup, detail queries and
 * billing flows is reported by three flags, each paired with an error message that is read when
 * its flag turns false.
 */
package com.sample.android.trivialdrivesample.billing;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.Transformations;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the billing client and keeps the state of each SKU. All client callbacks arrive on the
 * main thread, so the LiveData here is set with setValue.
 */
public class BillingDataSource implements LifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener {
    static final String TAG = "Billing:" + "BillingDataSource";

    static void TRACE(String format, Object... args) {
    }

    /**
     * PURCHASED means the client reports the purchase but it is not acknowledged yet;
     * PURCHASED_AND_ACKNOWLEDGED follows isAcknowledged or a successful acknowledgement here; a
     * successful consume puts the SKU back to UNPURCHASED.
     */
    enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    /** Receives the purchased purchases of one SKU type. */
    public interface PurchasesCallback {
        void onPurchases(List<Purchase> purchases);
    }

    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile BillingDataSource sInstance;

    private final BillingClient billingClient;
    /**
     * Arrays.asList gives a fixed-size list backed by the caller's array.
     */
    private final List<String> knownInappSKUs;
    private final List<String> knownSubscriptionSKUs;
    /**
     * Membership here decides consume over acknowledge in processPurchaseList; a SKU in this set
     * gets a state entry only if it is also in one of the two lists.
     */
    private final Set<String> knownAutoConsumeSKUs;
    /**
     * Keys are the known SKUs, filled once in the constructor. setSkuState and processPurchaseList
     * skip other SKUs, but the public getters that call get(sku).getValue() or map over the entry
     * require a known SKU.
     */
    private final Map<String, MutableLiveData<SkuState>> skuStateMap = new HashMap<>();
    private final Map<String, MutableLiveData<SkuDetails>> skuDetailsMap = new HashMap<>();

    /**
     * Starts true because the constructor starts the connection at once; onBillingSetupFinished
     * lowers it on either outcome.
     */
    private final MutableLiveData<Boolean> setupFlowInProcess = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> skuDetailsFlowInProcess = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>(false);
    private final MutableLiveData<List<String>> newPurchase = new MutableLiveData<>();
    private final MutableLiveData<List<String>> purchaseConsumed = new MutableLiveData<>();

    /**
     * Each message is set, or cleared to null, before its flow flag turns false, because the
     * observers of the flags decide success from the message at that moment.
     */
    private String setupErrorMessage;
    private String skuDetailsErrorMessage;
    private String purchaseErrorMessage;
    /**
     * Number of detail queries whose reply has not arrived. With both lists non-empty it goes 0,
     * 2, 1, 0 and the flag drops on the second reply; with no in-app SKUs only the subscription
     * query counts, so it goes 0, 1, 0.
     */
    private int skuDetailsQueries;

    /**
     * The first call's arrays build the instance; later calls return it and their arguments are
     * ignored.
     */
    public static BillingDataSource getInstance(Application application, String[] inappSkus,
            String[] subsSkus, String[] autoConsumeSkus) {
        if (sInstance == null) {
            synchronized (BillingDataSource.class) {
                if (sInstance == null) {
                    sInstance = new BillingDataSource(application, inappSkus, subsSkus, autoConsumeSkus);
                }
            }
        }
        return sInstance;
    }

    private BillingDataSource(Application application, String[] inappSkus, String[] subsSkus,
            String[] autoConsumeSkus) {
        knownInappSKUs = Arrays.asList(inappSkus);
        knownSubscriptionSKUs = Arrays.asList(subsSkus);
        knownAutoConsumeSKUs = new HashSet<>(Arrays.asList(autoConsumeSkus));
        // Entries are created before startConnection so every callback can find its SKU; a SKU in
        // both lists ends with the entry made last.
        for (String sku : knownInappSKUs) addSkuLiveData(sku);
        for (String sku : knownSubscriptionSKUs) addSkuLiveData(sku);

        // Pending purchases are enabled, so purchases can arrive in the PENDING state and map to
        // SKU_STATE_PENDING.
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The outcome comes back through onBillingSetupFinished on this object.
        billingClient.startConnection(this);
    }

    private void addSkuLiveData(String sku) {
        skuStateMap.put(sku, new MutableLiveData<>(SkuState.SKU_STATE_UNPURCHASED));
        skuDetailsMap.put(sku, new MutableLiveData<>());
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        TRACE("onBillingSetupFinished: %d %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
        // Only an OK result starts the detail and purchase queries; any other code changes just
        // the message and the flag.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            setupErrorMessage = null;
            setupFlowInProcess.setValue(false);
            querySkuDetailsAsync();
            refreshPurchasesAsync();
        } else {
            setupErrorMessage = billingResult.getDebugMessage();
            setupFlowInProcess.setValue(false);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        TRACE("onBillingServiceDisconnected");
    }

    /**
     * Clears the message and raises the flag before issuing up to two queries. If both SKU lists
     * are empty, no query runs, the counter stays 0 and the flag drops at once.
     */
    private void querySkuDetailsAsync() {
        skuDetailsErrorMessage = null;
        skuDetailsFlowInProcess.setValue(true);
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, knownInappSKUs);
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, knownSubscriptionSKUs);
        if (skuDetailsQueries == 0) {
            skuDetailsFlowInProcess.setValue(false);
        }
    }

    private void querySkuDetailsAsync(String skuType, List<String> skus) {
        // An empty list returns without counting a query, so no reply is waited for for that type.
        if (skus.isEmpty()) {
            return;
        }
        skuDetailsQueries++;
        billingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skus).build(),
                (billingResult, skuDetailsList) -> {
                    // A failing reply sets the message and a later OK reply in the same round does
                    // not clear it, so the flag drops with the message from the last failure.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        skuDetailsErrorMessage = billingResult.getDebugMessage();
                    } else if (skuDetailsList != null) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            // Details for SKUs without an entry are dropped.
                            MutableLiveData<SkuDetails> details = skuDetailsMap.get(skuDetails.getSku());
                            if (details != null) {
                                details.setValue(skuDetails);
                            }
                        }
                    }
                    // Counted down on success and on failure alike, so the flag falls after the
                    // last reply whatever its result.
                    if (--skuDetailsQueries == 0) {
                        skuDetailsFlowInProcess.setValue(false);
                    }
                });
    }

    /**
     * Each reply replaces the state of that type's known SKUs, so a known SKU missing from its
     * type's list returns to UNPURCHASED. Called after setup and on resume.
     */
    public void refreshPurchasesAsync() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (billingResult, purchases) -> processPurchaseList(purchases, knownInappSKUs));
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                (billingResult, purchases) -> processPurchaseList(purchases, knownSubscriptionSKUs));
    }

    /**
     * Hands the purchased purchases of skuType to the callback on the main thread; an error
     * hands an empty list.
     */
    public void getPurchasesAsync(String skuType, PurchasesCallback callback) {
        billingClient.queryPurchasesAsync(skuType, (billingResult, purchases) -> {
            List<Purchase> purchased = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // Pending purchases are left out, so the callback sees only completed ones.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased.add(purchase);
                }
            }
            callback.onPurchases(purchased);
        });
    }

    /**
     * Sets the state of each purchase's SKUs, then acknowledges new purchases or consumes the
     * auto-consume ones. Known SKUs that are not in the list become unpurchased.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> skusToUpdate) {
        // Known SKUs seen in any purchase, whatever its state, so a pending SKU is not reset
        // below. Example: subscription SKUs w, m, y with one purchase holding m; m takes its
        // purchase state and w and y become UNPURCHASED.
        Set<String> updatedSkus = new HashSet<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    if (skuStateMap.get(sku) == null) {
                        TRACE("Unknown SKU %s", sku);
                        continue;
                    }
                    updatedSkus.add(sku);
                }
                // The state is set before acknowledging, so a new purchase shows PURCHASED until
                // the acknowledgement callback upgrades it.
                setSkuStateFromPurchase(purchase);
                // Pending and other states are neither consumed nor acknowledged.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // A single auto-consume SKU makes the whole purchase consumable, and consuming is
                // chosen even when the purchase is already acknowledged.
                boolean isConsumable = false;
                for (String sku : purchase.getSkus()) {
                    if (knownAutoConsumeSKUs.contains(sku)) {
                        isConsumable = true;
                    }
                }
                if (isConsumable) {
                    consumePurchase(purchase);
                } else if (!purchase.isAcknowledged()) {
                    // A failed acknowledgement leaves the purchase unacknowledged, so the next
                    // pass over it, such as the refresh on resume, tries again.
                    acknowledgePurchase(purchase);
                }
            }
        }
        // onPurchasesUpdated passes null, so known SKUs absent from its list keep their current
        // state.
        if (skusToUpdate != null) {
            for (String sku : skusToUpdate) {
                if (!updatedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    private void setSkuStateFromPurchase(Purchase purchase) {
        SkuState state;
        // Any state other than PENDING or PURCHASED maps to UNPURCHASED.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PENDING:
                state = SkuState.SKU_STATE_PENDING;
                break;
            case Purchase.PurchaseState.PURCHASED:
                state = purchase.isAcknowledged() ? SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
                        : SkuState.SKU_STATE_PURCHASED;
                break;
            default:
                state = SkuState.SKU_STATE_UNPURCHASED;
                break;
        }
        for (String sku : purchase.getSkus()) {
            setSkuState(sku, state);
        }
    }

    /**
     * A SKU without an entry is ignored.
     */
    private void setSkuState(String sku, SkuState state) {
        MutableLiveData<SkuState> skuState = skuStateMap.get(sku);
        if (skuState != null) {
            skuState.setValue(state);
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                billingResult -> {
                    // States are upgraded before newPurchase is set, so its observers already read
                    // the acknowledged state.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (String sku : purchase.getSkus()) {
                            setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                        }
                        newPurchase.setValue(purchase.getSkus());
                    }
                });
    }

    private void consumePurchase(Purchase purchase) {
        billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (billingResult, purchaseToken) -> {
                    // Returning to UNPURCHASED lets the SKU be bought again; purchaseConsumed is
                    // set after the states change.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (String sku : purchase.getSkus()) {
                            setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                        }
                        purchaseConsumed.setValue(purchase.getSkus());
                    }
                });
    }

    public boolean launchBillingFlow(Activity activity, String sku) {
        // No old SKU, so a plain purchase flow is launched.
        return launchBillingFlow(activity, sku, null);
    }

    /**
     * With oldSku, the flow switches the subscription from the purchase that holds oldSku. It
     * returns false, with the purchase error message set, when the flow cannot be launched.
     */
    public boolean launchBillingFlow(Activity activity, String sku, String oldSku) {
        // Cleared first, so a message from an earlier attempt is not read as this one's.
        purchaseErrorMessage = null;
        SkuDetails skuDetails = getSkuDetails(sku);
        // Details are null for an unknown SKU and until the detail query for it has replied.
        if (skuDetails == null) {
            purchaseErrorMessage = "SkuDetails not found for: " + sku;
            return false;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
        if (oldSku == null) {
            return launchBillingFlow(activity, builder.build());
        }
        // The old purchase's token is looked up first, so the flow flag is set now and cleared
        // again if the flow then cannot be launched.
        billingFlowInProcess.setValue(true);
        // Each purchase holding oldSku overwrites the update parameters, so the last one's token
        // is used; with none, the flow launches without them as a plain purchase.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(oldSku)) {
                    builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(purchase.getPurchaseToken())
                            .build());
                }
            }
            // The inner launch has already set the message; clearing the flag afterwards keeps the
            // rule that the message is set before the flag falls.
            if (!launchBillingFlow(activity, builder.build())) {
                billingFlowInProcess.setValue(false);
            }
        });
        // True here means only that the lookup has started; the outcome comes through
        // billingFlowInProcess and getPurchaseErrorMessage.
        return true;
    }

    private boolean launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        // On failure the flag is left as it was and only the message is set.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            purchaseErrorMessage = billingResult.getDebugMessage();
            return false;
        }
        // Lowered again by onPurchasesUpdated when the flow reports back.
        billingFlowInProcess.setValue(true);
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        TRACE("onPurchasesUpdated: %d %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchaseErrorMessage = null;
            processPurchaseList(purchases, null);
        } else {
            purchaseErrorMessage = billingResult.getDebugMessage();
        }
        // Lowered after the message is set or cleared, on every result.
        billingFlowInProcess.setValue(false);
    }

    /** Purchases are refreshed on resume unless a billing flow is running. */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        TRACE("ON_RESUME");
        // Boolean.TRUE.equals also covers a null value; a refresh is skipped while the client is
        // not ready, since a successful setup refreshes anyway.
        if (!Boolean.TRUE.equals(billingFlowInProcess.getValue()) && billingClient.isReady()) {
            refreshPurchasesAsync();
        }
    }

    /**
     * Null for an unknown SKU or before its details have arrived.
     */
    public SkuDetails getSkuDetails(String sku) {
        MutableLiveData<SkuDetails> skuDetails = skuDetailsMap.get(sku);
        return skuDetails == null ? null : skuDetails.getValue();
    }

    public LiveData<String> getSkuTitle(String sku) {
        // Each call returns a new LiveData that emits only once the details have a value, because
        // the entry starts empty.
        return Transformations.map(skuDetailsMap.get(sku), SkuDetails::getTitle);
    }

    public LiveData<String> getSkuPrice(String sku) {
        return Transformations.map(skuDetailsMap.get(sku), SkuDetails::getPrice);
    }

    public LiveData<String> getSkuDescription(String sku) {
        return Transformations.map(skuDetailsMap.get(sku), SkuDetails::getDescription);
    }

    public boolean isStatePurchased(String sku) {
        // Requires a known SKU; both purchased states count.
        SkuState state = skuStateMap.get(sku).getValue();
        return state == SkuState.SKU_STATE_PURCHASED || state == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;
    }

    public LiveData<Boolean> isPurchased(String sku) {
        // Unlike isStatePurchased, only the acknowledged state gives true, so a purchase waiting
        // for acknowledgement reads false here.
        return Transformations.map(skuStateMap.get(sku),
                state -> state == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
    }

    /** True once the SKU's details are known and it is not purchased. */
    public LiveData<Boolean> canPurchase(String sku) {
        MediatorLiveData<Boolean> result = new MediatorLiveData<>();
        MutableLiveData<SkuDetails> skuDetails = skuDetailsMap.get(sku);
        MutableLiveData<SkuState> skuState = skuStateMap.get(sku);
        // Either source's change recomputes from the current values of both. Example: details
        // arrive while UNPURCHASED gives true, PURCHASED then gives false, and a later consume
        // gives true again.
        Observer<Object> update = changed ->
                result.setValue(skuDetails.getValue() != null && !isStatePurchased(sku));
        result.addSource(skuDetails, update);
        result.addSource(skuState, update);
        return result;
    }

    public LiveData<List<String>> observeNewPurchases() {
        // Holds the SKU list of the last acknowledged purchase; as LiveData, an observer that
        // starts later gets that last value.
        return newPurchase;
    }

    public LiveData<List<String>> observeConsumedPurchases() {
        return purchaseConsumed;
    }

    public LiveData<Boolean> getSetupFlowInProcess() {
        return setupFlowInProcess;
    }

    public LiveData<Boolean> getSkuDetailsFlowInProcess() {
        return skuDetailsFlowInProcess;
    }

    public LiveData<Boolean> getBillingFlowInProcess() {
        return billingFlowInProcess;
    }

    /**
     * Read when setupFlowInProcess turns false; null then means setup succeeded.
     */
    public String getSetupErrorMessage() {
        return setupErrorMessage;
    }

    public String getSkuDetailsErrorMessage() {
        return skuDetailsErrorMessage;
    }

    public String getPurchaseErrorMessage() {
        return purchaseErrorMessage;
    }
}
