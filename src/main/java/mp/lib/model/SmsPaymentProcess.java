package mp.lib.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mp.MpUtils;
import mp.lib.ErrorLog;
import mp.lib.Logger;
import mp.lib.Logging;
import mp.lib.PaymentStatusPoller;
import mp.lib.SmsSender;

/**
 * Executes a 'sms' type payment.
 */
public final class SmsPaymentProcess extends PaymentBase {
    private BroadcastReceiver smsReceiver = null;
    // The sms receiver.
    private BroadcastReceiver deliveryReceiver = null;
    // The delivery receiver.

    /**
     * Describes an SMS send result code.
     */
    static String resultToString(int result) {
        switch (result) {
            case Activity.RESULT_OK:
                return "SMS sent";
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "SMS not sent - generic failure";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "SMS not sent - radio off";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "SMS not sent - null pdu";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "SMS not sent - no service";
            case 5:
                return "SMS not sent - android confirmation dialog cancelled";
            default:
                return "Unknown reason: ".concat(String.valueOf(result));
        }
    }

    /**
     * Starts processing.
     */
    @Override
    public final void start(final Transaction transaction, Map properties) {
        super.start(transaction, properties);
        String defaultShortCode;

        Logger log = Logging.logger;
        defaultShortCode = MpUtils.getSender(context);
        transaction.buildMessage(defaultShortCode);

        worker = new Thread() {
            @Override
            public final void run() {
                try {
                    Logger logger = Logging.logger;
                    new StringBuilder("confirmation pattern:").append(transaction.getConfirmPattern());
                    logger = Logging.logger;
                    new StringBuilder("failed pattern:").append(transaction.getFailPattern());
                    // Change state to 'waiting'.
                    transaction.setState(1);
                    synchronized (transaction) {
                        // If the message is not valid mark the transaction as 'failed'.
                        if (!transaction.isValid()) {
                            markFailed();
                            transaction.setError("message does not validate");
                            return;
                        }
                        // If the message can't be computed, mark the transaction as 'failed'.
                        if (!transaction.save(store)) {
                            markFailed();
                            transaction.setError("message does not compute");
                            return;
                        }
                    }
                    // Take a snapshot of the current state.
                    transaction.captureState(context);
                    // Send SMS.
                    sendSms(transaction);

                    // Check the payment status.
                    PaymentStatusPoller service = new PaymentStatusPoller(context, store);
                    service.setVerbose(false);
                    service.check(transaction, new PaymentStatusPoller.Callback() {
                        @Override
                        public final void onStatusChanged(Transaction transaction) {
                            // Synchronize on the transaction object.
                            synchronized (transaction) {
                                if (transaction.getState() != 1) {
                                    MpUtils.logEvent("purchase info from server");
                                    // Notify about the new transaction state.
                                    observer.notifyChanged();
                                }
                            }
                        }
                    }, false, 12, false);
                } catch (Exception e) {
                    // Interruptions are expected; log any other exception.
                    if (!(e instanceof InterruptedException))
                        ErrorLog.logException(e);
                    // Notify about failure.
                    if (listener != null)
                        listener.onPaymentFailed(transaction);
                }
            }

            /**
             * Marks the transaction as 'failed'.
             */
            private void markFailed() {
                Logger logger = Logging.logger;
                synchronized (transaction) {
                    transaction.setState(3);
                    observer.notifyChanged();
                }
            }
        };
        worker.start();
    }

    @Override
    public void onNotify(String event, String eventId) {
    }

    /**
     * Cleans up SMS related objects.
     */
    @Override
    public final void cleanup() {
        Logger logger = Logging.logger;

        // Unregister receivers.
        try {
            if (smsReceiver != null) {
                context.getApplicationContext().unregisterReceiver(smsReceiver);
            }

            if (deliveryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(deliveryReceiver);
            }
        } catch (IllegalArgumentException iae) {
            logger = Logging.logger;
            // Suppress exceptions coming from unnecessary unregister calls.
        }

        smsReceiver = null;
        deliveryReceiver = null;
    }

    @Override
    public final void prepare() {
        Logger logger = Logging.logger;

        if (smsReceiver == null) {
            if (deliveryReceiver == null) {
                // Create the broadcast receiver, that deals with the actually received SMS-s.
                smsReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        Logger logger = Logging.logger;
                        try {
                            // Check waiting transactions every time a new SMS is received
                            List<Transaction> txcList = new LinkedList<Transaction>();
                            synchronized(pendingPayments) {
                                txcList.addAll(pendingPayments);
                            }

                            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                            SmsMessage sms;

                            for (Object pdu : pdus) {
                                // Create a message.
                                sms = SmsMessage.createFromPdu((byte[]) pdu);
                                // Skip empty or null messages.
                                if (!TextUtils.isEmpty(sms.getMessageBody())) {
                                    // Loop (through the active sms transaction objects) in order to
                                    // find the relevant transactions.
                                    for (Transaction transaction : txcList) {
                                        if (transaction.getState() == 1) {
                                            String smsBody = sms.getMessageBody();
                                            // If the message contains the confirmation pattern,
                                            // set a new transaction state (confirmed) and
                                            // notify the client.
                                            if (smsBody.contains(transaction.getConfirmText())
                                                    || (!TextUtils.isEmpty(transaction.getConfirmPattern())
                                                    && smsBody.contains(transaction.getConfirmPattern()))) {
                                                logger = Logging.logger;
                                                HashMap<String, String> params = new HashMap<String, String>();
                                                params.put("service id", transaction.getServiceId());
                                                MpUtils.logEvent("purchase sms received", params);

                                                // Update transaction
                                                synchronized (transaction) {
                                                    transaction
                                                            .setState(2);
                                                    transaction.save(store);
                                                }

                                                // Notify client
                                                observer.notifyChanged();

                                                // Remove transaction from txc list
                                                synchronized(pendingPayments) {
                                                    pendingPayments.remove(transaction);
                                                }
                                                continue;
                                            }

                                            // If the message contains the MO pattern, store the message body.
                                            if ((transaction.getBillingType() == 1 || transaction
                                                    .getBillingType() == 3)
                                                    && !TextUtils.isEmpty(transaction.getMoPattern())
                                                    && smsBody
                                                    .contains(transaction.getMoPattern())) {
                                                logger = Logging.logger;
                                                if(transaction.getBillingType() == 3) {
                                                    logger = Logging.logger;
                                                }

                                                synchronized (transaction) {
                                                    transaction.setMoMessage(smsBody);
                                                    transaction.save(store);
                                                }
                                                continue;
                                            }

                                            // If the message contains the failure pattern, set a new transaction state (failed) and notify the client.
                                            if (smsBody.contains(transaction
                                                    .getFailText())
                                                    || (!TextUtils
                                                    .isEmpty(transaction
                                                            .getFailPattern()) && smsBody
                                                    .contains(transaction
                                                            .getFailPattern()))) {
                                                logger = Logging.logger;
                                                // Update transaction.
                                                synchronized (transaction) {
                                                    transaction.setState(3);
                                                    transaction.setError("Error confrmation SMS received - probably old XML?");
                                                    transaction.save(store);
                                                }
                                                // Force XML update
                                                new OfflineFetch(context, transaction.getServiceId(), transaction.getSharedKey()).clear();
                                                OnlineFetch onlineFetch = new OnlineFetch(context, transaction.getServiceId(), transaction.getSharedKey());
                                                onlineFetch.clear();

                                                // Remove transaction from txc list
                                                synchronized(pendingPayments) {
                                                    pendingPayments.remove(transaction);
                                                }

                                                // Notify client.
                                                observer.notifyChanged();
                                                continue;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // If there was an exception, log it.
                            ErrorLog.logException(e);
                        }
                    }
                };

                // Prioritize the receiver.
                IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                filter.setPriority(999);

                // Register the receiver.
                context.getApplicationContext().registerReceiver(smsReceiver, filter);

                // Create the broadcast receiver, that deals with the SMS delivery.
                deliveryReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        long messageId = intent.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1);
                        if (messageId == -1) {
                            // Without a message id the send status can't be matched to a payment.
                            return;
                        }
                        int result = getResultCode();
                        switch (result) {
                            case Activity.RESULT_OK:
                                ErrorLog.info(resultToString(result));
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                ErrorLog.error(resultToString(result));
                                break;
                        }

                        if (result == Activity.RESULT_OK) {
                            // Successful SMS sending
                            return;
                        }

                        // Unsuccessful SMS sending
                        boolean found = false;
                        synchronized (pendingPayments) {
                            // Find the payment object with same message id
                            for (Object item : pendingPayments) {
                                Transaction transaction = (Transaction) item;
                                if (transaction.getMessageId() != messageId) {
                                    continue;
                                }

                                // Change the transaction status
                                synchronized (transaction) {
                                    transaction.setState(3);
                                    transaction.setError(resultToString(result));
                                    if (transaction.isPersistent() && !transaction.save(store)) {
                                        ErrorLog.error("Could not persist failed payment");
                                    }
                                }
                                found = true;
                                break;
                            }
                        }

                        if(found) {
                            new StringBuilder("Aborting payment for message id=").append(messageId)
                                    .append(" because of SMS send failure ..");
                            Logger logger = Logging.logger;
                            observer.notifyChanged();
                        }
                    }
                };

                context.getApplicationContext().registerReceiver(deliveryReceiver,
                        new IntentFilter("com.fortumo.android.intent.MESSAGE_DELIVERY"));
            } else {
                logger = Logging.logger;
            }
        } else {
            logger = Logging.logger;
        }
    }

    /**
     * Sends an SMS.
     */
    protected final void sendSms(Transaction transaction) {
        String from = MpUtils.getSender(context);
        Logger logger = Logging.logger;
        // Define intents.
        Intent intent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
        intent.putExtra("com.fortumo.android.extra.MESSAGE_ID", transaction.getMessageId());
        PendingIntent piDelivery = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Send the SMS.
        SmsSender.send(transaction.getRecipient(), transaction.buildMessage(from), piDelivery);
    }

}
