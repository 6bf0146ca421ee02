package com.fenrinia.gpstracking.ui.payment;

/**
 * The gateway code that a gateway's observer sends with its activation (ZmActivationTranslater
 * turns it into the server's gateway number).
 */
public final class PaymentConfig {

    public static String gatewayCode = "";

    private PaymentConfig() {
    }
}
