/*
 * Connects the application's billing repository to callers that use the SK_ methods and the
 * Callback interface. onCreate watches three repository flags (setup, product details and billing
 * flow) and copies them into m_flowInProcess. When the details flow or the billing flow ends, its
 * outcome becomes a Status passed to onInAppBillingFinished. That method releases the m_isBusy
 * lock and, after setup, goes on to authorization. Authorization fills the shared STORE_ITEMS
 * array with product details and purchase state, and SK_getProducts later turns that array into
 * JSON. Subscription checks query purchases asynchronously, return to the UI thread and report
 * through onPurchaseSetState and onPurchaseEnd.
 */
package unbalance;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sample.android.trivialdrivesample.TrivialDriveApplication;
import com.sample.android.trivialdrivesample.TrivialDriveRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.daldaro.android.tumesyominna.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onInAppBillingFinished skips reporting while m_cb is null. The subscription check and
 * requestPurchaseInfo call m_cb directly, so a callback must be set before either of them runs.
 */
public abstract class InAppBillingActivity extends LifecycleActivity {

    /**
     * onPurchaseEnd codes: -1 after setup, auth or any failure. 0 after a subscription check
     * started by a purchase or by initBillingHelper. 100 or -2 come from requestPurchaseInfo.
     */
    public interface Callback {
        /**
         * The first argument receives the last subscription SKU found, or "none". The second
         * receives that SKU when it auto-renews, otherwise "none".
         */
        void onPurchaseSetState(String type, String sku);
        // 個別の取得
        void onPurchaseAddInfo(String sku, String price);

        void onPurchaseEnd(int result);
    }

    public void setPurchaseCallback(Callback callback) {
        m_cb = callback;
    }

    private Callback m_cb = null;

    static final String TAG = "InAppBillingActivity";
    static final boolean USE_DEBUG = false;

    // inapp消費・subs失効判定用
    TrivialDriveRepository m_tdr;

    static boolean _isBusy;
    /**
     * Outcomes fed into onInAppBillingFinished. Success statuses move the flow forward; the three
     * Fail statuses and any other value all produce callback code -1.
     */
    enum Status {
        None,
        SetupSuccess,
        SetupFail,
        AuthSuccess,
        AuthFail,
        PurchaseSuccess,
        PurchaseFail
    };

    Status m_consumeFromStatus = Status.None;
    /**
     * m_isSetupDone gates SK_startAuth: until it is set, a request runs startSetup first.
     */
    boolean m_isSetupDone = false;
    boolean m_isAuthDone = false;
    /**
     * One lock shared by setup, auth and purchase. The step that starts sets it, and the next
     * onInAppBillingFinished call clears it whatever its status.
     */
    boolean m_isBusy = false;

    // 各フローの実行中フラグ
    class FlowInProcess {
        /**
         * Written only by the observers in onCreate, so they follow the repository's flags rather
         * than this class's own steps.
         */
        boolean isSetup = false;
        boolean isSkuDetails = false;
        // 購入ダイアログの場合
        boolean isBilling = false;
        
        /**
         * SK_isBusy combines this with m_isBusy, so a caller sees busy while any repository flow
         * is running, even when no SK_ step holds the lock.
         */
        boolean isBusy() {
            // いずれかのフローが実行中ならビジー
            boolean v = isSetup || isSkuDetails || isBilling;
            TRACE("FlowInProcess.isBusy: isSetup=%s isSkuDetails=%s isBilling=%s", isSetup, isSkuDetails, isBilling);
            return v;
        }
    };

    FlowInProcess m_flowInProcess = new FlowInProcess();

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Get AppContainer and TrivialDriveRepository
            m_tdr = ((TrivialDriveApplication) getApplication()).appContainer.trivialDriveRepository;

            // システム用、サークル用のローディング画面セッター。
            m_tdr.billingDataSource().getSetupFlowInProcess().observe(this, aBoolean -> {
                    TRACE("isSetupFlowInProcess=%s", aBoolean);
                    // Acts only when the value changes, so repeated emissions of the same flag
                    // value do nothing.
                    boolean isChanged = m_flowInProcess.isSetup != aBoolean;
                    m_flowInProcess.isSetup = aBoolean;
                    if (isChanged) {
                        if (aBoolean) {
                            // サークルON
                        } else {
                            // サークルOFF
                        }
                    }
                });

            // startSkuDetailsAsync() 
            m_tdr.billingDataSource().getSkuDetailsFlowInProcess().observe(this, aBoolean -> {
                    TRACE("isSkuDetailsFlowInProcess=%s", aBoolean);
                    // フラグOFF直後に結果を通知する
                    boolean isChanged = m_flowInProcess.isSkuDetails != aBoolean;
                    m_flowInProcess.isSkuDetails = aBoolean;
                    // Only the change to false reports a result. An error message from the details
                    // query gives SetupFail, otherwise SetupSuccess, and SetupSuccess starts
                    // SK_startAuth again with the freshly loaded details.
                    if (isChanged) {
                Status newStatus;
                if (!aBoolean) {
                    // サークルOFF直後
                    if(m_tdr.billingDataSource().getSkuDetailsErrorMessage() != null) {
                        newStatus = Status.SetupFail;
                    } else {
                        newStatus = Status.SetupSuccess;
                    }

                    // これによって、SetupSuccess時のSK_startAuthのm_isBusyのロックを解除する。
                    onInAppBillingFinished(newStatus);
                        }
                    }
                });

            // startPurchaseFlow の実行状況
            m_tdr.billingDataSource().getBillingFlowInProcess().observe(this, aBoolean -> {
                    TRACE("isBillingFlowInProcess=%s", aBoolean);
                    boolean isChanged = m_flowInProcess.isBilling != aBoolean;
                    m_flowInProcess.isBilling = aBoolean;
                    // When the purchase dialog flow closes, the repository's purchase error
                    // message decides between PurchaseFail and PurchaseSuccess.
                    if (isChanged) {
                        if (!aBoolean) {
                            Status newStatus;
                            if(m_tdr.billingDataSource().getPurchaseErrorMessage() != null) {
                                newStatus = Status.PurchaseFail;
                            } else {
                                newStatus = Status.PurchaseSuccess;
                            }
                            onInAppBillingFinished(newStatus);
                        }
                    }
                });

            // addObserver to BillingLifecycleObserver to get lifecycle event.
            getLifecycle().addObserver(m_tdr.getBillingLifecycleObserver());
            //finally proceed the starting process of setup
            startSetup();
    }

    /**
     * Takes the lock and reports SetupSuccess at once, so the same call releases the lock and
     * continues into SK_startAuth. No setup work happens here.
     */
    void startSetup() {
        TRACE("startSetup");
        m_isBusy = true;
        // 初期化は済んでいる物とする
        onInAppBillingFinished(Status.SetupSuccess);
    }

    /**
     * Logs the message and shows it in a dialog with one OK button.
     */
    void complain(String message) {
        LOG("**** Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        LOG("Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Completion point for every step. It releases the lock, records progress, chains setup into
     * authorization and maps the status to a callback code, where 0 means no onPurchaseEnd here.
     */
    void onInAppBillingFinished(Status status) {
        TRACE("onInAppBillingFinished: status=%s", status);
        int result = 0;

        // ロック解除
        if (m_isBusy) {
            m_isBusy = false;
        } else {
            switch (status) {
            case AuthSuccess:
            case PurchaseSuccess:
                TRACE("onStoreKitFinished()");
                break;
            }
        }

        // PurchaseSuccess以外は結果-1でコールバックする
        switch (status) {
        case SetupSuccess: {
                m_isSetupDone = true;
                result = -1;

                // Re-enters authorization before this call returns. Starting from startSetup: the
                // lock is cleared, SK_startAuth sets it again, and startAuth's AuthSuccess clears
                // it and sends onPurchaseEnd(-1). Back here, result -1 sends a second
                // onPurchaseEnd(-1).
                SK_startAuth();
                break;
            }

        case AuthSuccess: {
                m_isAuthDone = true;
                result = -1;
                break;
            }

        // result stays 0, so no onPurchaseEnd is sent from this method. checkPurchase later sends
        // onPurchaseSetState and onPurchaseEnd(0). Without a callback, nothing is reported.
        case PurchaseSuccess: {
                // サブスク状態の判定を行い、UI側に通知する
                if (m_cb != null) {
                    checkPurchase(0);
                }
                break;
            }

            case SetupFail:
            case AuthFail:
            case PurchaseFail: {
                result = -1;
                break;
            }
            default: {
                result = -1;
                break;
            }
        }
        // With result 0 (PurchaseSuccess) nothing is sent here.
        if (m_cb != null && result != 0) {
            m_cb.onPurchaseEnd(result);
        }
    }

    // サブスクリプションの可否を問い合わせ
    void startAuth() {
        // Must run with the lock already taken by SK_startAuth. Every path, including exceptions,
        // ends in onInAppBillingFinished, which releases it.
        TRACE("startAuth:");
        try {
            m_consumeFromStatus = Status.None;

            // Any item without product details counts as an error and is skipped, so its enable
            // flag keeps its old value. The remaining items are still updated, but one missing
            // item turns the whole run into AuthFail.
            int errorCount = 0;
            for (int i = 0; i < TrivialDriveRepository.STORE_ITEMS.length; i++) {
                TrivialDriveRepository.StoreItem item = TrivialDriveRepository.STORE_ITEMS[i];
                item.details = m_tdr.billingDataSource().getSkuDetails(item.sku);
                if (item.details == null) {
                    errorCount++;
                    TRACE("[ERROR] details=%s sku=%s", item.details, item.sku);
                    continue;
                }
                // In the game state model, a purchased subscription is renewed and an unpurchased
                // one is expired. One-time items change nothing here.
                item.enable = m_tdr.billingDataSource().isStatePurchased(item.sku);
                if (item.enable) {
                    if(item.type.equals(BillingClient.SkuType.INAPP)) {
                        // 購入済みなので更新不要
                    } else if (item.type.equals(BillingClient.SkuType.SUBS)) {
                        m_tdr.gameStateModel().renewSubs();
                    }
                } else {
                    if(item.type.equals(BillingClient.SkuType.INAPP)) {
                        // 買っていないので更新不要
                    } else if (item.type.equals(BillingClient.SkuType.SUBS)) {
                        m_tdr.gameStateModel().expiredSubs();
                    }
                }
            }

            // The toast appears only when the repository holds a setup error message. AuthFail is
            // reported in either case, so the caller's loading state ends.
            if (errorCount > 0) {
                String errorMessage = m_tdr.billingDataSource().getSetupErrorMessage();
                TRACE("[ERROR] %s", errorMessage);
                if (errorMessage != null) {
                    Toast.makeText(this, getString(R.string.STR_SETUP_ERROR), Toast.LENGTH_SHORT).show();
                }

                // loading をOFFにする為に、コールバック。
                onInAppBillingFinished(Status.AuthFail);
                return;
            }
            onInAppBillingFinished(Status.AuthSuccess);
            
        } catch (Exception e) {
            STACK(e);
            complain(e.getMessage());
            onInAppBillingFinished(Status.AuthFail);
        }
    }

    boolean isPremium() {
        return m_tdr.gameStateModel().isPremium();
    }

    /**
     * Returns without a callback while the lock is held, so the caller must retry later. Before
     * setup is done it runs startSetup instead, whose SetupSuccess calls back into this method.
     */
    void SK_startAuth() {
        if (m_isBusy) {
            TRACE("SK_startAuth: [WAITING]");
            return;
        }
        if (!m_isSetupDone) {
            startSetup();
            return;
        }
        TRACE("SK_startAuth:");
        m_isBusy = true;
        startAuth();
    }

    /**
     * Builds {"items":[...]} from STORE_ITEMS. Items without details are left out, so the array
     * can be shorter than STORE_ITEMS and is empty before startAuth has filled in details. Returns
     * null if building fails.
     */
    String SK_getProducts() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            JSONArray products = new JSONArray();
            for (int i = 0; i < TrivialDriveRepository.STORE_ITEMS.length; i++) {
                TrivialDriveRepository.StoreItem item = TrivialDriveRepository.STORE_ITEMS[i];
                if (item.details == null) {
                    continue;
                }
                JSONObject jItem = new JSONObject();
                jItem.put("itemID", item.itemID);
                jItem.put("value", item.value);
                jItem.put("productIdentifier", item.sku);
                jItem.put("title", item.details.getTitle());
                jItem.put("description", item.details.getDescription());
                // Integer division drops the fraction: 1,200,000 micros gives 1. localizedPrice
                // keeps the store's formatted string.
                jItem.put("price", item.details.getPriceAmountMicros() / 1000000L);
                jItem.put("localizedPrice", item.details.getPrice());
                products.put(jItem);
            }
            result.put("items", products);
        } catch (Exception e) {
            STACK(e);
            return null;
        }

        TRACE("SK_getProducts: products=%s", result.toString());
        return result.toString();
    }

    /**
     * Takes the lock before branching. The lock is released only when onGetPurchasesResponse
     * reports a failure or the billing-flow observer reports the outcome.
     */
    void SK_startPurchase(int itemID) {
        TRACE("startPurchaseInAppBilling: itemID=%d", itemID);
        m_isBusy = true;

            TrivialDriveRepository.StoreItem item = TrivialDriveRepository.storeItemWithID(itemID);

        // A subscription first queries existing subscription purchases asynchronously and
        // continues on the UI thread. This lets an active auto-renewing subscription be passed as
        // the one being replaced. Other types continue at once with null purchases.
        if (item.type.equals(BillingClient.SkuType.SUBS)) {
            // サブスクリプションの場合は自動更新の状態で切り替わりを調べる(ダウングレード注意)
            m_tdr.billingDataSource().getPurchasesAsync(BillingClient.SkuType.SUBS, purchases -> {
                            runOnUiThread(() -> {
                                    onGetPurchasesResponse(item, purchases);
                                });
                        });
        } else {
            // 消化型の場合はすぐに購入
            onGetPurchasesResponse(item, null);
        }
    }

    // 非同期呼び出しで呼ばれるからisBusy関係の解除も必要
    void onGetPurchasesResponse(TrivialDriveRepository.StoreItem item, List<Purchase> purchases) {
        // Sorts existing subscription SKUs by auto-renew state. For non-subscription items the
        // loop is skipped, so null purchases are never read and both lists stay empty.
        List<String> autoRenewSkus = new ArrayList<>();
        List<String> nonAutoRenewSkus = new ArrayList<>();

        if (item.type.equals(BillingClient.SkuType.SUBS)) {
            TRACE("SK_startPurchase: purchases=%s", purchases);
            // サブスクリプションは自動更新の状態で切り替わりを調べる(ダウングレード注意)
            for (Purchase purchase : purchases) {
                if (purchase.isAutoRenewing()) {
                    for (String sku : purchase.getSkus()) {
                        autoRenewSkus.add(sku);
                    }
                } else {
                    for (String sku : purchase.getSkus()) {
                        nonAutoRenewSkus.add(sku);
                    }
                }
            }
        }

        // Continues only with at most one auto-renewing SKU and no non-renewing SKU. One renewing
        // subscription is allowed and becomes the old SKU for the switch. One cancelled but still
        // active subscription is blocked with an explanation dialog and PurchaseFail.
        if (!(autoRenewSkus.size() <= 1 && nonAutoRenewSkus.size() <= 0)) {
            // 自動更新が複数、または自動更新でない購入があれば購入しない
            alert(getString(R.string.STR_REREGIST_EXPLAIN));
            onInAppBillingFinished(Status.PurchaseFail);
            return;
        }

        try {
            // canPurchase is only traced; it does not affect the decision.
            TRACE("SK_startPurchase: canPurchase=%s", m_tdr.billingDataSource().canPurchase(item.sku).getValue());

            // 自動更新中のものがあれば切り替え元として渡す
            if (!m_tdr.buySku(this, item.sku, autoRenewSkus.size() > 0 ? autoRenewSkus.get(0) : null)) {
                // A false result from buySku means the flow never started, so PurchaseFail is
                // reported here to release the lock. When it starts, the billing-flow observer
                // reports the outcome instead.
                String errorMessage = m_tdr.billingDataSource().getPurchaseErrorMessage();
                if (errorMessage != null) {
                    alert(errorMessage);
                }
                onInAppBillingFinished(Status.PurchaseFail);
            }
        } catch (Exception e) {
            STACK(e);
            complain(e.getMessage());
            onInAppBillingFinished(Status.PurchaseFail);
        }
    }

    /**
     * Opens the store listing for this app's own package through a market: URI.
     */
    void SK_openManageSubscriptions() {
        TRACE("SK_openManageSubscriptions:");
        Intent intentOpenBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intentOpenBrowser);
    }

    /**
     * True while an SK_ step holds the lock or any repository flow is running.
     */
    boolean SK_isBusy() {
        return m_isBusy || m_flowInProcess.isBusy();
    }

    boolean SK_isPremium() {
        boolean isPremium = isPremium();
        TRACE("SK_isPremium: %s", isPremium);
        return isPremium;
    }

    /**
     * The ticket methods below pass straight through to the game state model.
     */
    int SK_getTicketCount() {
        return m_tdr.gameStateModel().SK_getTicketCount();
    }

    void SK_setTicketCount(int ticketCount) {
        m_tdr.gameStateModel().SK_setTicketCount(ticketCount);
    }

    long SK_getLastBonusTicketTime() {
        return m_tdr.gameStateModel().SK_getLastBonusTicketTime();
    }

    void SK_setTicketData(int ticketCount, long lastBonusTicketTime) {
        m_tdr.gameStateModel().SK_setTicketData(ticketCount, lastBonusTicketTime);
    }

    // サブスク状態の判定を行い、UI側に通知する
    private void checkPurchase(int endResult) {
        // 自動更新の状態で切り替わりを調べる(ダウングレード注意)
        m_tdr.billingDataSource().getPurchasesAsync(BillingClient.SkuType.SUBS, purchases -> {
                // endResult reaches onPurchaseEnd unchanged after the purchase list comes back on
                // the UI thread.
                runOnUiThread(() -> {
                    onGetPurchasesResponseToCheck(endResult, purchases);
                });
            });
    }

    // 非同期呼び出しで呼ばれるからisBusy関係の解除も必要
    void onGetPurchasesResponseToCheck(int endResult, List<Purchase> purchases) {
        // Each purchase overwrites both values. targetSubID ends as the last SKU of the last
        // purchase, and luckySubID is set only if that purchase auto-renews. With [A renewing, B
        // not], the callback gets ("B", "none").
        String targetSubID = null;
        String luckySubID = null;
        TRACE("SK_startPurchase: purchases=%s", purchases);
        // サブスクリプションは自動更新の状態で切り替わりを調べる(ダウングレード注意)
        for (Purchase purchase : purchases) {
            for (String sku : purchase.getSkus()) {
                targetSubID = sku;
            }
            luckySubID = purchase.isAutoRenewing() ? targetSubID : null;
            Date date = new Date(purchase.getPurchaseTime());
            String purchaseDate=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS").format(date);
            TRACE("有効課金フラグあり:%s 継続:%b", targetSubID, purchase.isAutoRenewing());
            TRACE("日付: %s", purchaseDate);
        }
        TRACE("判定>> 購入コード:%s 有効:%s", targetSubID, luckySubID);

        // An empty purchase list leaves targetSubID null, so the callback gets ("none", "none").
        if (targetSubID != null) {
            // 期間内ということ
            TRACE("期間内:%s", targetSubID);
            if(luckySubID != null) {
                TRACE("有効なID:%s", luckySubID);
            } else {
                TRACE("有効なID:%s", "none");
            }
            m_cb.onPurchaseSetState(targetSubID, luckySubID == null ? "none" : luckySubID);

        } else {
            TRACE("期間外");
            m_cb.onPurchaseSetState("none", "none");
        }
        // コールバック
        m_cb.onPurchaseEnd(endResult);
    }

    /**
     * The key is only traced. The product JSON is logged, then a subscription check ends with
     * onPurchaseEnd(0).
     */
    public void initBillingHelper(String key) {
        TRACE("initBillingHelper: " + key);

        TRACE("課金情報:%s", SK_getProducts());

        // サブスクの状態を調べてコールバックする
        checkPurchase(0);
    }

    // 購入まで
    public void requestPurchase() {
        // Takes the lock, looks up the store item by the code from App.getData(-1), and starts the
        // purchase by that item's itemID.
        TRACE("requestPurchase: ");
        m_isBusy = true;
        m_strPurchaseCode = App.getData(-1);
        TRACE("購入m_strPurchaseCode: %s", m_strPurchaseCode);
        TrivialDriveRepository.StoreItem item = TrivialDriveRepository.storeItem(m_strPurchaseCode);
        int itemID = item.itemID;
        TRACE("startPurchaseInAppBilling: itemID=%d", itemID);
        TRACE("startPurchaseInAppBilling: sku=%s", item.sku);
        SK_startPurchase(itemID);
    }

    // 個別商品の状態
    // 値段を通知した後、サブスク期間内かを確認してコールバック
    private String m_strPurchaseCode;
    /**
     * Reports each product's SKU and localized price, then runs a subscription check. The end code
     * is 100 when all three were reported, or -2 when parsing or lookup threw a JSONException;
     * SKUs already reported are not taken back.
     */
    public void requestPurchaseInfo() {
        TRACE("requestPurchaseInfo: ");

        String products = SK_getProducts();
        TRACE("課金情報:%s", products);
        JSONArray items;
        boolean isEnd = true;
        try {
            // productIdentifier、localizedPrice以外は不要
            items = (new JSONObject(products)).getJSONArray("items");
            // The count is fixed at three. With two loaded products, getJSONObject(2) throws after
            // two onPurchaseAddInfo calls, which leads to code -2.
            for (int i = 0; i < 3; i++) {
                JSONObject obj;
                obj = items.getJSONObject(i);
                // sku名
                String sku = obj.getString("productIdentifier");
                // 値段
                String localizedPrice = obj.getString("localizedPrice");
                m_cb.onPurchaseAddInfo(sku, localizedPrice);
            }
        }
        catch (JSONException e) {
            isEnd = false;
        }

        // サブスクリプションは自動更新の状態で切り替わりを調べる(ダウングレード注意)
        if(!isEnd) {
            checkPurchase(-2);
        } else {
            // 値段通知で終了
            checkPurchase(100);
        }
    }

    /**
     * USE_DEBUG is false, so these helpers print nothing. TRACE still receives its arguments but
     * never formats them.
     */
    static void LOG(String message) {
        if (USE_DEBUG) {
            Log.d(TAG, message);
        }
    }

    static void TRACE(String format, Object... args) {
        if (USE_DEBUG) {
            Log.d(TAG, String.format(format, args));
        }
    }

    static void STACK(Exception e) {
        if (USE_DEBUG) {
            e.printStackTrace();
        }
    }
}
