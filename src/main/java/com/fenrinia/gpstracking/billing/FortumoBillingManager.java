package com.fenrinia.gpstracking.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.account.AccountAccessRules;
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
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.Calendar;

import mp.PaymentRequest;
import mp.PaymentResponse;

public final class FortumoBillingManager {

	private static FortumoBillingManager instance;
	private ZmActivity context;
	private String merchantId = "";
	private String title = "";
	private String secret = "";
	private String accountId = "";
	
	private FortumoBillingManager()
	{
		
	}

	public static FortumoBillingManager getInstance()
	{
        if(instance == null)
        	instance = new FortumoBillingManager();
        return instance;		
	}




    public void startPurchase(ZmActivity context, String merchantId, String secret, String title, String accountId) {
        this.context = context;
        this.merchantId = merchantId;
        this.secret = secret;
        this.title = title;
        this.accountId = accountId;

        if(context == null)
            return;
        if (TextUtils.isEmpty(merchantId))
            return;
        if (TextUtils.isEmpty(secret))
            return;
        if (TextUtils.isEmpty(accountId))
            return;
        if (TextUtils.isEmpty(title))
            return;

        final PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        builder.setService(merchantId, secret);
        builder.setDisplayString("Fenrinia");
        builder.setProductName(title);


        final PaymentRequest payment = builder.build();
        context.startActivityForResult(payment.toIntent(context), 5656);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 5656: {

                if (data == null)
                    return;

                if (resultCode == Activity.RESULT_OK) {

                    final PaymentResponse payment = new PaymentResponse(data);
                    // billing status reported by the payment response
                    switch (payment.getBillingStatus()) {

                        case 0: {
                            showStatus("subscribeWaiting");
                            break;
                        }

                        case 1: {
                            showStatus("subscribeWaiting");
                            break;
                        }

                        case 2: {
                            postOrder(payment);
                            break;
                        }

                        case 3: {
                            showStatus("subscribeFail");
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                }else{
                    showStatus("subscribeCanceled");
                }

                break;
            }
        }
    }



    private boolean postOrder(final PaymentResponse payment) {
        final SettingsStore settings = SettingsStoreFactory.create(context);
        final LifecycleHandler lifecycle = LifecycleHandlerFactory.create(context);

        final int purhcaseTime = ApiUtils.toUnixSeconds(Calendar.getInstance());
        try {
            final AccountProperties agenda = new AccountProperties();
            agenda.setCreatedTime(purhcaseTime);
            agenda.setUpdatedTime(purhcaseTime);
            agenda.setAccountTypeId(Integer.valueOf(accountId));
            agenda.setProperty("partnerCode", "7");
            agenda.setProperty("email", settings.getValue("deviceEmail"));
            agenda.setProperty("orderStatus", PurchaseStatus.describeOrderStatus(payment.getBillingStatus()));
            agenda.setProperty("orderId", payment.getPaymentCode());
            agenda.setProperty("purchaseTime", String.valueOf(purhcaseTime));
            agenda.setProperty("gatewayId", "7");
            agenda.setProperty("packageName", "com.fenrinia.gpstracking");
            agenda.setProperty("purchaseToken", payment.getPaymentCode());
            agenda.setOrderReference(payment.getPaymentCode());
            lifecycle.applyUpdate(agenda);
            new Thread(new Runnable() {
                public void run() {
                    lifecycle.stop();
                }
            }).start();
            SettingsStoreFactory.create(context).setValue("isFreeAccount", "no");

            showStatus("subscribeSuccess");

            AccountAccessRules.blockAfterRestart = true;
            final ProgressDialog busyDlg = new ProgressDialog(context);
            busyDlg.setMessage(context.getString(R.string.app_restart_alert));
            busyDlg.setCancelable(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    busyDlg.dismiss();
                    ((ZmApplication)context.getApplicationContext()).restartApp();
                }
            }, 4000);

            busyDlg.show();



            return true;
        }
        catch(final Exception e) {
            showStatus("subscribeFail");
            Logger.error("Billing", "ZMActivation post() ERROR: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }



    private void showStatus(String msg) {
        if (context == null)
            return;

        EventReporter.sendEvent(context, "handleFortumoSubscribe", "billingHelper", "callback", msg);
    }
}
