package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import mp.MpUtils;
import mp.lib.DcbRule;
import mp.lib.ErrorLog;
import mp.lib.Logger;
import mp.lib.Logging;

/**
 * This class is responsible for receiving incoming SMS messages.
 * The received messages will either be stored for later or handled by an MtMessageMatcher instance.
 */
public final class SmsReceiver extends BroadcastReceiver {
    private MtMessageMatcher matcher = null; // The matcher.
    private Queue<SmsMessage> pending = new LinkedList<SmsMessage>(); // A queue for storing the received messages until someone handles them.

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Make sure that we received the right broadcast.
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Logger logger = Logging.logger;
            new StringBuilder("SmsBroadcastReceiver.onReceive : invalid broadcast ").append(intent.getAction());
            return;
        }
        try {
            // Process the messages.
            SmsMessage sms;
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            for (Object pdu : pdus) {
                // Create a message.
                sms = SmsMessage.createFromPdu((byte[]) pdu);
                // Reject empty or null messages.
                if (!TextUtils.isEmpty(sms.getMessageBody())) {
                    // If we already have a matcher, then handle the message.
                    if (matcher != null)
                        matcher.handle(sms);
                        // If we haven't got a matcher yet, save the message.
                    else
                        pending.add(sms);
                }
            }
        }
        catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * Sets the matcher.
     */
    public final void setMatcher(MtMessageMatcher m) {
        matcher = m;
        if (matcher != null)
            // Handle any pending messages.
            while (!pending.isEmpty())
                matcher.handle(pending.poll());
    }

    /**
     * The matcher.
     */
    public final static class MtMessageMatcher {
        private DcbSession handler; // Holds the rules that incoming messages are matched against.

        MtMessageMatcher(DcbSession hndlr) {
            handler = hndlr;
        }

        /**
         * Handles an incoming message.
         */
        public final boolean handle(SmsMessage msg) {
            boolean handled = false;
            HashMap<String, String> m;
            List<DcbRule> done = new ArrayList<DcbRule>(handler.rules.size());
            // Handle MT messages.
            for (DcbRule sn : (List<DcbRule>) handler.rules) {

                // If this is an MT message, matching the text pattern
                if (sn.getType().equalsIgnoreCase("mt") && msg.getMessageBody().contains(sn.getPattern())) {
                    // Fire off in response a DCB event.
                    m = new HashMap<String, String>();
                    m.put("name", sn.getName());
                    MpUtils.logEvent("DCB event", m);
                    // Notify the content providers.
                    for (int i = 0; i < sn.getActionCount(); i++) {
                        sn.getAction(i).addParameter(new ActionData.Parameter("content", msg.getMessageBody(), true, null));
                        handler.actionQueue.enqueue(sn.getAction(i));
                        synchronized (handler.lock) {
                            handler.lock.notify();
                        }
                    }
                    done.add(sn);
                    handled = true;
                }
            }
            // Remove the processed rules.
            handler.rules.removeAll(done);
            return handled;
        }
    }
}
