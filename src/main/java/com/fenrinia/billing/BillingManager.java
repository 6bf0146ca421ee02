/*
 * Sells one monthly subscription through the Play Billing library and turns a completed purchase
 * into an account update followed by an app restart. A single shared instance is created from the
 * first activity. Its constructor connects the BillingClient and, once setup reports OK, queries
 * product details asynchronously through BillingSkuListener, which fills skuDetails, and reads
 * owned subscriptions. launchSubscriptionFlow only works after those details have arrived.
 * Purchase results come back to onPurchasesUpdated, which applies and acknowledges purchased items
 * or shows a failure dialog; the context field, set and cleared from outside, is shared with the
 * dialog and restart helpers.
 */
package com.fenrinia.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.brarinix.fenrinia.api.agenda.AccountProperties;
import com.brarinix.fenrinia.api.lifecycle.LifecycleHandler;
import com.brarinix.fenrinia.api.lifecycle.LifecycleHandlerFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.billing.status.PurchaseStatus;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingManager implements AcknowledgePurchaseResponseListener, PurchasesUpdatedListener {
	
	private ZmActivity activity;
	private final String appId = "41";
	private BillingClient billingClient;
	private long lastQueryTime = 0;
	/**
	 * Product ids sent to the details query; it holds only the monthly subscription id.
	 */
	private List<String> skuIds = new ArrayList<String>();
	
	private static BillingManager instance;
	
	/**
	 * BillingSkuListener replaces this with the list carried by an OK details answer; until that
	 * arrives it is empty.
	 */
	List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
	
	/**
	 * Context for dialogs and the restart helpers; it starts as the constructing activity and is
	 * null after clearContext, which suppresses the failure dialog and the restart.
	 */
	Context context;
	
	private BillingManager(ZmActivity activity){
		this.activity = activity;
		context = activity;

		skuIds.add("com.fenrinia.base.family.assistant.monthly.subscription.5");
		
    	Logger.log("ZmBilling", "setupBillingClient()");
    	billingClient = BillingClient.newBuilder(activity)
    	  .enablePendingPurchases()
    	  .setListener(this).build();
    	// Setup is asynchronous, so the queries wait for this callback; a disconnect is only
    	// logged and nothing here reconnects.
    	billingClient.startConnection(new BillingClientStateListener() {
    	    @Override
    	    public void onBillingSetupFinished(BillingResult billingResult) {
    	    	Logger.log("ZmBilling", "onBillingSetupFinished()");
    	        // Response code 0 is the library's OK code.
    	        if (billingResult.getResponseCode() ==  0) {
    	        	Logger.log("ZmBilling", "getAvailableProducts()");
    	            // The BillingClient is ready: query the available products and the owned subscriptions
    	        	if (billingClient.isReady()) {
    	        	    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType("subs").build();
    	        	    billingClient.querySkuDetailsAsync(params, new BillingSkuListener(BillingManager.this));
    	        	}
    	        	
    	        	// Owned subscriptions are read synchronously here, and each acknowledged one
    	        	// has its product id logged.
    	        	Purchase.PurchasesResult results = billingClient.queryPurchases("subs");
    	        	if (results.getPurchasesList() != null){
    	        		for (Purchase purchase : results.getPurchasesList()) {
    		    	    	if(purchase.isAcknowledged()){
    		    	    		Logger.log("ZmBilling", purchase.getSku());
    		    	    		"com.fenrinia.base.family.assistant.monthly.subscription.5".equalsIgnoreCase(purchase.getSku());
    		    	    	}
    		    	    }
    	        	}      	    	
    	        }
    	    }
    	    
    	    @Override
    	    public void onBillingServiceDisconnected() {
    	    	Logger.log("ZmBilling", "onBillingServiceDisconnected");
    	    }
    	});
	}
	
	/**
	 * Later calls return the existing instance and ignore their activity argument, so the activity
	 * and BillingClient from the first call stay in use.
	 */
	public static BillingManager getInstance(ZmActivity activity) {
		if (instance == null) {
			return instance = new BillingManager(activity);
		} else {
			return instance;
		}
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void clearContext() {
		this.context = null;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		Logger.log("ZmBilling", "onPurchasesUpdated() - response: " + billingResult.getResponseCode() + " - purchases: " + (purchases == null ? "null" : purchases.size()));
		// Only an OK code with a list is processed; any other code, such as a user cancel, or a
		// null list falls through to the failure dialog.
		if (billingResult.getResponseCode() == 0 && purchases != null) {
	        for (Purchase purchase : purchases) {
	        	// Purchase state 1 is the library's PURCHASED state; pending and other states are
	        	// skipped here.
	        	if(purchase.getPurchaseState() == 1){
	        		Logger.log("ZmBilling", "applyPurchase() - sku: " + purchase.getSku());
	        		Logger.log("ZmBilling", "applyPurchase() - purchase time: " + purchase.getPurchaseTime());
	        		Logger.log("ZmBilling", "applyPurchase() - package: " + purchase.getPackageName());
	        		Logger.log("ZmBilling", "applyPurchase() - orderId: " + purchase.getOrderId());
	        		// Only the monthly subscription id is applied to the account, but any
	        		// purchased item is still acknowledged below.
	        		if("com.fenrinia.base.family.assistant.monthly.subscription.5".equalsIgnoreCase(purchase.getSku())){
	        			applyPurchase2(purchase);
	        		}
	        		// Acknowledging tells the billing service the purchase was granted; the result
	        		// arrives in onAcknowledgePurchaseResponse, which only logs it.
	        		if (!purchase.isAcknowledged()) { //Check if has been acknowledged
						String token = purchase.getPurchaseToken();				
						AcknowledgePurchaseParams consumeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
						billingClient.acknowledgePurchase(consumeParams, this);
					}	
	        	}
	        }
		} else {
			final Context theContext = context;
			// Without a context no dialog is shown, and the failure is only logged above.
			if(theContext != null){
				AlertDialog dialog = new AlertDialog.Builder(
	    	            new ContextThemeWrapper(theContext, android.R.style.Theme_Holo_Light_Dialog)).create();
				dialog.setTitle(context.getString(R.string.payment_fail_popup_title));
				dialog.setMessage(context.getString(R.string.payment_fail_popup_desc));
				dialog.setCancelable(true);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
					new DismissClickListener(this));
				dialog.show();
			}			
		}
	}
	
	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		Logger.log("ZmBilling", "onAcknowledgePurchaseResponse() - response: " + billingResult.getResponseCode());
	}

	/**
	 * Does nothing until the details query has filled skuDetails; the flow is launched on the
	 * activity captured at construction.
	 */
	public void launchSubscriptionFlow(){
		if (skuDetails != null && skuDetails.size() > 0) {
            for (SkuDetails skudetail : skuDetails) {
                if("com.fenrinia.base.family.assistant.monthly.subscription.5".equalsIgnoreCase(skudetail.getSku())){
                	BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                			.setSkuDetails(skudetail)
                			.build();
                	BillingResult response = billingClient.launchBillingFlow(activity, flowParams);
                	Logger.log("ZmBilling", "launchBillingFlow - BillingResponse: " + response.getResponseCode() +" "+ response.getDebugMessage());
                }
            }
        }
	}

	
	/**
	 * Builds AccountProperties from the purchase, hands them to a LifecycleHandler, marks the
	 * account as not free and schedules the restart. It returns true on that path and false for a
	 * null purchase or any exception, which is logged.
	 */
	private boolean applyPurchase2(final Purchase purchase) {
		if(purchase!= null){
		
			try {
				final ZmActivity activity = this.activity;
				SettingsStore settings = SettingsStoreFactory.create(activity);
				
				AccountProperties accountProps = new AccountProperties();
				
				accountProps.setCreatedTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
				// The timestamp is the purchase time converted from milliseconds, while the
				// created time is the current clock.
				accountProps.setTimestamp(ApiUtils.millisToSeconds(Long.valueOf(purchase.getPurchaseTime())));

				accountProps.setAccountTypeId(Integer.valueOf(this.appId));
				
				accountProps.setProperty("partnerCode", "gdroidmkt");
				accountProps.setProperty("email", settings.getValue("deviceEmail"));
				
				accountProps.setProperty("orderStatus", PurchaseStatus.describeState( purchase.getPurchaseState() ));
				accountProps.setProperty("orderId", purchase.getOrderId());
				accountProps.setProperty("purchaseTime", ""+ purchase.getPurchaseTime());
				accountProps.setProperty("gatewayId", "4");
		        accountProps.setProperty("purchaseToken", purchase.getPurchaseToken());
		        accountProps.setProperty("packageName", purchase.getPackageName());
		         
		                  
				accountProps.setForeignId(purchase.getOrderId());
		        try {
		          // Only a payload that is JSON with a long field t adds payloadTime; a
		          // JSONException is logged and the update continues without it.
		          JSONObject json = new JSONObject(purchase.getDeveloperPayload());
		          accountProps.setProperty("payloadTime", String.valueOf(json.getLong("t")));
		        } catch (JSONException e) {
		            Logger.log("ZmBilling", "Error to get JSONPayload from activation");
		        }
		                
					
						
				final LifecycleHandler l = LifecycleHandlerFactory.create(activity);
	
				// applyUpdate runs on the calling thread before stop is handed to a separate
				// thread, so stop never runs ahead of the update.
				l.applyUpdate(accountProps);
	
				new Thread(new Runnable() {
					@Override
					public void run() {
						l.stop();
					}
				}).start();
				
				SettingsStoreFactory.create(activity).setValue("isFreeAccount", "no");
				
				final Context theContext = context;
				if(theContext != null){
					// RestartRunnable builds a dialog, so it is posted to the main looper; without
					// a context the restart is skipped, though the settings are already changed.
					new Handler(Looper.getMainLooper()).post(new RestartRunnable(this));
				}
				return true;
			} catch (Exception e) {
				Logger.log("Billing", "ZMActivation post() ERROR: " + e.getMessage());			
				e.printStackTrace();
			}
			return false;
		} else {
			Logger.log("Billing", "purchase object is null");
			return false;
		}
	}
	
	public void destroy() {
		// The connection is ended only while the client reports ready.
		if (billingClient.isReady()) {
	        Logger.log("ZmBilling", "destroyZmBilling()");
	        billingClient.endConnection();
	    }
	}
}
