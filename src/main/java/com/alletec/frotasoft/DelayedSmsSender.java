/*
 * Sends the second half of a split SMS command to the listener's phone when the delayed Handler
 * callback runs.
 */
package com.alletec.frotasoft;

class DelayedSmsSender implements Runnable {
    final ConfirmLockListener listener;
    final String body;

    DelayedSmsSender(ConfirmLockListener listener, String body) {
        this.listener = listener;
        this.body = body;
    }

    public void run() {

        listener.fragment.queueSms(body, listener.phone);

    }
}
