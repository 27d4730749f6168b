/*
 * Holds the app's store item table and links the billing data source to the game state. getSkus
 * splits the table into in-app, subscription and auto-consume SKU lists, which the application
 * copies into the static arrays before any repository is built. The constructor observes consumed
 * and new purchases, turning consumable purchases into tickets and subscription purchases into a
 * refresh plus a game state update. Messages from sendMessage reach getMessages observers through
 * a mediator, and the rest pass calls to the billing source.
 */
package com.sample.android.trivialdrivesample;

import android.app.Activity;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.sample.android.trivialdrivesample.billing.BillingDataSource;
import com.sample.android.trivialdrivesample.db.GameStateModel;
import com.sample.android.trivialdrivesample.ui.SingleMediatorLiveEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrivialDriveRepository{
    final static String TAG="Billing:TrivialDrive:"+"TrivialDriveRepository";
    final static boolean USE_DEBUG =false;
    static void TRACE(String format, Object... args){
    }

    final BillingDataSource billingDataSource;
    final GameStateModel gameStateModel;

    public TrivialDriveRepository(BillingDataSource billingDataSource,
                                  GameStateModel gameStateModel) {
        this.billingDataSource=billingDataSource;
        this.gameStateModel=gameStateModel;
        // gameMessages has to exist before setupMessagesSingleMediatorLiveEvent runs, because that
        // method registers it as a source of allMessages.
        gameMessages=new SingleMediatorLiveEvent<Integer>();
        setupMessagesSingleMediatorLiveEvent();

        // observeForever binds these observers to no lifecycle, so they stay registered as long as
        // the LiveData objects exist. Each consumed SKU that maps to a Consumable item adds that
        // item's value in tickets; with the current table every item is None, so nothing is added.
        billingDataSource.observeConsumedPurchases()
            .observeForever(skus -> {
                for(String s:skus){
                    TRACE("observeConsumedPurchases: sku=%s", s);
                    StoreItem storeItem=storeItem(s);
                    if(storeItem.kind == InappKind.Consumable)
                        gameStateModel.addTicket(storeItem.value);
                }
            });

        billingDataSource.observeNewPurchases()
            .observeForever(skus -> {
                for(String s:skus) {
                    TRACE("observeNewPurchases: sku=%s", s);
                    StoreItem storeItem=storeItem(s);
                    // Only subscription SKUs trigger the refresh and the newSubs call; all three
                    // current items are subscriptions, so buying any of them does.
                    if(storeItem.type == BillingClient.SkuType.SUBS) {
                        billingDataSource.refreshPurchasesAsync();
                        gameStateModel.newSubs();
                    }
                }
            });
    }

    enum InappKind {
        None,
        Consumable,
        Non_Consumable
    }

    /**
     * Item IDs that storeItemWithID matches against entries in STORE_ITEMS.
     */
    static final int ID_PREMIUM_1W=0;
    static final int ID_PREMIUM_1M=1;
    static final int ID_PREMIUM_1Y=2;

    public static final String ITEM_TYPE_INAPP = BillingClient.SkuType.INAPP;
    public static final String ITEM_TYPE_SUBS = BillingClient.SkuType.SUBS;

    /**
     * One purchasable product: its ID, SKU, ticket value, billing type and consumable kind. The
     * constructor leaves details null and enable false.
     */
    public static class StoreItem{
        StoreItem(int itemID, String sku,
                  int value, String type, InappKind kind) {
            this.itemID=itemID;
            this.sku=sku;
            this.value=value;
            this.type=type;
            this.kind=kind;
        }
        public int itemID;
        public String sku;
        public int value;
        public String type;
        public InappKind kind;
        public SkuDetails details;
        public boolean enable;
    }

    public final static StoreItem STORE_ITEMS[] = new StoreItem[]{
        new StoreItem(ID_PREMIUM_1W, "removeads_1w", 0, ITEM_TYPE_SUBS, InappKind.None),
        new StoreItem(ID_PREMIUM_1M, "removeads_1m", 0, ITEM_TYPE_SUBS, InappKind.None),
        new StoreItem(ID_PREMIUM_1Y, "removeads_1y", 0, ITEM_TYPE_SUBS, InappKind.None),
    };

    /**
     * Set by the application's onCreate from getSkus and null until then; AppContainer reads them
     * when it creates the billing source.
     */
    static String[] INAPP_SKUS=null;
    static String[] SUBSCRIPTION_SKUS=null;
    static String[] AUTO_CONSUME_SKUS=null;

    static class Skus {
        public String[] INAPP_SKUS;
        public String[] SUBSCRIPTION_SKUS;
        public String[] AUTO_CONSUME_SKUS;

        Skus(ArrayList<String> inapp_skus,
             ArrayList<String> subscript_skus,
             ArrayList<String> autocons_skus){
            INAPP_SKUS=new String[inapp_skus.size()];
            inapp_skus.toArray(INAPP_SKUS);
            SUBSCRIPTION_SKUS=new String[subscript_skus.size()];
            subscript_skus.toArray(SUBSCRIPTION_SKUS);
            AUTO_CONSUME_SKUS=new String[autocons_skus.size()];
            autocons_skus.toArray(AUTO_CONSUME_SKUS);
        }
    }

    /**
     * In-app SKUs go to the in-app list, and consumable ones also to the auto-consume list;
     * subscriptions go to the subscription list; other types are dropped. With the current three
     * subscription items the result is three subscription SKUs and two empty arrays.
     */
    static Skus getSkus() {
        ArrayList<String> inapp_skus=new ArrayList<>();
        ArrayList<String> subscript_skus=new ArrayList<>();
        ArrayList<String> autocons_skus=new ArrayList<>();
        for (int i = 0; i < STORE_ITEMS.length; i++) {
            TrivialDriveRepository.StoreItem item=STORE_ITEMS[i];
            switch(item.type){
                case BillingClient.SkuType.INAPP:{
                    inapp_skus.add(item.sku);
                    if(item.kind == InappKind.Consumable) {
                        autocons_skus.add(item.sku);
                    }
                    break;
                }
                case BillingClient.SkuType.SUBS:{
                    subscript_skus.add(item.sku);
                    break;
                }
            }
        }
        return new Skus(inapp_skus, subscript_skus, autocons_skus);
    }

    /**
     * Linear search by exact SKU match; returns the first match, or null when no item has that
     * SKU.
     */
    public static StoreItem storeItem(String sku){
        for(int i=0;i< STORE_ITEMS.length;++i){
            StoreItem item= STORE_ITEMS[i];
            if(item.sku.equals(sku)) return item;
        }
        return null;
    }

    /**
     * Same search by itemID, so storeItemWithID(ID_PREMIUM_1M) returns the removeads_1m item; an
     * unknown ID gives null.
     */
    public static StoreItem storeItemWithID(int itemID){
        for(int i=0;i< STORE_ITEMS.length;++i){
            StoreItem item= STORE_ITEMS[i];
            if(item.itemID==itemID) return item;
        }
        return null;
    }

    final SingleMediatorLiveEvent<Integer> gameMessages;
    final SingleMediatorLiveEvent<Integer> allMessages=new SingleMediatorLiveEvent<>();
    final ExecutorService driveExecutor= Executors.newSingleThreadExecutor();

    void setupMessagesSingleMediatorLiveEvent(){
        LiveData<List<String>> newPurchasesLiveData=billingDataSource.observeNewPurchases();
        // Each value posted to gameMessages is re-emitted on allMessages. The new-purchases source
        // only traces each SKU and sets no value, so it adds no messages.
        allMessages.addSource(gameMessages, allMessages::setValue);
        allMessages.addSource(newPurchasesLiveData, purchases -> {
            for(String s:purchases) {
                TRACE("setupMessagesSingleMediatorLiveEvent: s=%s", s);
            }
        });
    }

    /**
     * A non-null oldSKU is passed to the billing flow along with sku; otherwise only sku is
     * passed. Returns the result of launchBillingFlow.
     */
    public boolean buySku(Activity activity, String sku, String oldSKU){
        boolean result;
        if(oldSKU!=null){
            result=billingDataSource.launchBillingFlow(activity, sku, oldSKU);
        }else{
            result= billingDataSource.launchBillingFlow(activity, sku);
        }
        return result;
    }

    public LiveData<Boolean> isPurchased(String sku){
        return billingDataSource.isPurchased(sku);
    }


    ////////////////////////////////////
    //passthru from BillingDataSource//
    ////////////////////////////////////
    public final void refreshPurchases(){ billingDataSource.refreshPurchasesAsync(); }
    public final LifecycleObserver getBillingLifecycleObserver(){
        return billingDataSource;
    }
    public final LiveData<String> getSkuTitle(String sku){ return billingDataSource.getSkuTitle(sku); }
    public final LiveData<String> getSkuPrice(String sku){ return billingDataSource.getSkuPrice(sku); }
    public final LiveData<String> getSkuDescription(String sku) {return billingDataSource.getSkuDescription(sku);}
    public final LiveData<Integer>  getMessages(){ return allMessages; }
    /**
     * postValue allows calls off the main thread; the value then reaches allMessages through the
     * mediator source set up in the constructor.
     */
    public final void sendMessage(int messageID){
        gameMessages.postValue(messageID);
    }
    public final LiveData<Boolean> getBillingFlowInProcess(){ return billingDataSource.getBillingFlowInProcess(); }
    public BillingDataSource billingDataSource() { return billingDataSource ; }
    public GameStateModel gameStateModel(){return gameStateModel;}
}
