package com.fenrinia.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.android.billingclient.api.a;
import com.android.billingclient.api.b;
import com.android.billingclient.api.c;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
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

public final class BillingManager implements b, i {
	
	private ZmActivity activity;
	private final String appId = "41";
	private c billingClient;
	private long lastQueryTime = 0;
	private List<String> skuIds = new ArrayList<String>();
	
	private static BillingManager instance;
	
	List<j> skuDetails = new ArrayList<j>();
	
	Context context;
	
	private BillingManager(ZmActivity activity){
		this.activity = activity;
		context = activity;

		skuIds.add("com.fenrinia.base.family.assistant.monthly.subscription.5");
		
    	Logger.log("ZmBilling", "setupBillingClient()");
    	billingClient = c.a(activity)
    	  .a()
    	  .a(this).b();
    	billingClient.a(new e() {
    	    @Override
    	    public void a(g billingResult) {
    	    	Logger.log("ZmBilling", "onBillingSetupFinished()");
    	        if (billingResult.a() ==  0) {
    	        	Logger.log("ZmBilling", "getAvailableProducts()");
    	            // The BillingClient is ready: query the available products and the owned subscriptions
    	        	if (billingClient.a()) {
    	        	    k params = k.d().a(skuIds).a("subs").a();
    	        	    billingClient.a(params, new BillingSkuListener(BillingManager.this));
    	        	}
    	        	
    	        	h.a results = billingClient.a("subs");
    	        	if (results.a() != null){
    	        		for (h purchase : results.a()) {
    		    	    	if(purchase.h()){
    		    	    		Logger.log("ZmBilling", purchase.c());
    		    	    		"com.fenrinia.base.family.assistant.monthly.subscription.5".equalsIgnoreCase(purchase.c());
    		    	    	}
    		    	    }
    	        	}      	    	
    	        }
    	    }
    	    
    	    @Override
    	    public void a() {
    	    	Logger.log("ZmBilling", "onBillingServiceDisconnected");
    	    }
    	});
	}
	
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
	public void a(g billingResult, List<h> purchases) {
		Logger.log("ZmBilling", "onPurchasesUpdated() - response: " + billingResult.a() + " - purchases: " + (purchases == null ? "null" : purchases.size()));
		if (billingResult.a() == 0 && purchases != null) {
	        for (h purchase : purchases) {
	        	if(purchase.f() == 1){
	        		Logger.log("ZmBilling", "applyPurchase() - sku: " + purchase.c());
	        		Logger.log("ZmBilling", "applyPurchase() - purchase time: " + purchase.d());
	        		Logger.log("ZmBilling", "applyPurchase() - package: " + purchase.b());
	        		Logger.log("ZmBilling", "applyPurchase() - orderId: " + purchase.a());
	        		if("com.fenrinia.base.family.assistant.monthly.subscription.5".equalsIgnoreCase(purchase.c())){
	        			applyPurchase2(purchase);
	        		}
	        		if (!purchase.h()) { //Check if has been acknowledged
						String token = purchase.e();				
						a consumeParams = a.b().a(token).a();
						billingClient.a(consumeParams, this);
					}	
	        	}
	        }
		} else {
			final Context theContext = context;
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
	
	public void launchSubscriptionFlow(){
		if (skuDetails != null && skuDetails.size() > 0) {
            for (j skudetail : skuDetails) {
                if("com.fenrinia.base.family.assistant.monthly.subscription.5".equalsIgnoreCase(skudetail.a())){
                	f flowParams = f.j()
                			.a(skudetail)
                			.a();
                	g response = billingClient.a(activity, flowParams);
                	Logger.log("ZmBilling", "launchBillingFlow - BillingResponse: " + response.a() +" "+ response.b());
                }
            }
        }
	}

	
	private boolean applyPurchase2(final h purchase) {
		if(purchase!= null){
		
			try {
				final ZmActivity activity = this.activity;
				SettingsStore settings = SettingsStoreFactory.create(activity);
				
				AccountProperties accountProps = new AccountProperties();
				
				accountProps.setCreatedTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
				accountProps.setTimestamp(ApiUtils.millisToSeconds(Long.valueOf(purchase.d())));

				accountProps.setAccountTypeId(Integer.valueOf(this.appId));
				
				accountProps.setProperty2("partnerCode", "gdroidmkt");
				accountProps.setProperty2("email", settings.getValue("deviceEmail"));
				
				accountProps.setProperty2("orderStatus", PurchaseStatus.describeState( purchase.f() ));
				accountProps.setProperty2("orderId", purchase.a());
				accountProps.setProperty2("purchaseTime", ""+ purchase.d());
				accountProps.setProperty2("gatewayId", "4");
		        accountProps.setProperty2("purchaseToken", purchase.e());
		        accountProps.setProperty2("packageName", purchase.b());
		         
		                  
				accountProps.setForeignId(purchase.a());
		        try {
		          JSONObject json = new JSONObject(purchase.g());
		          accountProps.setProperty2("payloadTime", String.valueOf(json.getLong("t")));
		        } catch (JSONException e) {
		            Logger.log("ZmBilling", "Error to get JSONPayload from activation");
		        }
		                
					
						
				final LifecycleHandler l = LifecycleHandlerFactory.create(activity);
	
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
		if (billingClient.a()) {
	        Logger.log("ZmBilling", "destroyZmBilling()");
	        billingClient.b();
	    }
	}
}
