/*
 * Handles the confirm button of the lock dialog. It logs the command, shows the request-sent
 * toast, records a lock or unlock analytics event and dismisses the dialog. It then sends the
 * command either as a network request through the fragment's LockEquipmentTask or as one or two
 * SMS messages through the fragment's queueSms.
 */
package com.alletec.frotasoft;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class ConfirmLockListener implements View.OnClickListener {
    final ImmobilizeFragment fragment;
    final String command;
    /**
     * Whether the equipment is locked now; here it only picks which analytics event is sent.
     */
    final boolean unlock;
    final android.support.v7.app.AlertDialog dialog;
    final boolean useIridium;
    final String equipmentId;
    /**
     * Requested target state that goes to the network task; showLockDialog always passes the
     * opposite of unlock.
     */
    final boolean lock;
    final String phone;

    ConfirmLockListener(ImmobilizeFragment fragment, String command, boolean unlock,
                        android.support.v7.app.AlertDialog dialog, boolean useIridium, String equipmentId,
                        boolean lock, String phone) {
        this.fragment = fragment;
        this.command = command;
        this.unlock = unlock;
        this.dialog = dialog;
        this.useIridium = useIridium;
        this.equipmentId = equipmentId;
        this.lock = lock;
        this.phone = phone;
    }

    public void onClick(View v) {

        if (FeatureFlags.enabled)
            Log.d(fragment.logTag, "COMMAND: " + this.command);

        // requestSentMessage is set by showLockDialog before this listener is created, so the
        // toast matches the action just confirmed.
        Toast.makeText(fragment.getActivity(),
                fragment.requestSentMessage, Toast.LENGTH_SHORT).show();

        if (this.unlock) {

            if (fragment.analytics != null) {

                fragment.analytics.send(
                        new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Unlock Equipment")
                                .build());
            }

        } else {

            if (fragment.analytics != null) {

                fragment.analytics.send(
                        new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Lock Equipment")
                                .build());
            }
        }

        // The positive button gets its listener directly rather than through the builder, so the
        // dialog does not close by itself and has to be dismissed here.
        dialog.dismiss();

        /**
         * Sending command via network
         */
        if (this.useIridium) {

            if (FeatureFlags.enabled)
                Log.d(fragment.logTag, "IRIDIUM TRUE");

            // The iridium argument is always true on this path; the task runs its HTTP post off
            // the UI thread.
            fragment.new LockEquipmentTask(fragment.getToken(),
                    equipmentId, lock, true).execute();

        } else {

            /**
             * Sending command via SMS.
             * Some commands need two messages, so they are
             * split and the second one is sent after a delay.
             */

            if (FeatureFlags.enabled)
                Log.d(fragment.logTag, "IRIDIUM FALSE: " + command);

            // Only the first '&' splits the command, so "A&B&C" gives sms1 "A" and sms2 "B&C".
            if (command.contains("&")) {

                String sms1 = command.substring(0, command.indexOf("&"));
                String sms2 = command.substring(command.indexOf("&") + 1, command.length());

                if (FeatureFlags.enabled) {

                    Log.d(fragment.logTag, "SMS1: " + sms1);
                    Log.d(fragment.logTag, "SMS2: " + sms2);

                }

                fragment.queueSms(sms1, phone);

                // The Handler is created on the click's thread, so the second message is queued on
                // that thread 2000 ms after the first.
                new Handler().postDelayed(new DelayedSmsSender(this, sms2), 2000);

            } else {

                fragment.queueSms(command, phone);

            }
        }
    }
}
