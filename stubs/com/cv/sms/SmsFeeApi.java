/*
 * Stand-in for the SMS fee SDK, a billing service that no package registry serves. The game's
 * MIDlet extends it. No SMS is sent and nothing is charged: every call answers unpaid with an
 * IOException, unless a test's own call to setPaid(true) has made the calls succeed.
 */
package com.cv.sms;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public abstract class SmsFeeApi extends MIDlet {

    private static boolean paid = false;

    /** For tests only: true makes the fee and score SMS succeed. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** The fee SMS for a product. */
    public final void a(String productCode, int quantity) throws IOException {
        answer();
    }

    /** The score SMS. */
    public final void a(String productCode, String kind, String body, int quantity) throws IOException {
        answer();
    }

    private static void answer() throws IOException {
        if (!paid) {
            throw new IOException("SMS fee stand-in: unpaid");
        }
    }
}
