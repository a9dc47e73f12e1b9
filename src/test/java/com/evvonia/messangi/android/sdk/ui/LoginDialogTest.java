/*
 * Drives LoginDialog's phone activation flow through its views. Malformed numbers show the
 * bad-number error, and a valid number shows the code field. A wrong code sends the dialog back to
 * the register step, while a second request whose code arrives as a broadcast SMS closes the
 * dialog and stores the activation. A restart then shows MessangiInstanceId reading the stored
 * number as the user id.
 */
package com.evvonia.messangi.android.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standins.messaging.Host.until;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvonia.messangi.android.sdk.MessagingTestBase;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginDialogTest extends MessagingTestBase {

    /** The SMS the server's code arrives in, as the phone's radio hands it to the app. */
    private void receiveSms(String body) {
        // The PDU is built with the platform's own encoder, with no sender centre passed in.
        byte[] submit = SmsMessage.getSubmitPdu(null, "+15550100", body, false).encodedMessage;
        byte[] pdu = new byte[submit.length + 1];   // no service centre address
        System.arraycopy(submit, 0, pdu, 1, submit.length);
        // The broadcast carries the PDU array and the 3gpp format as extras; READ_SMS and
        // RECEIVE_SMS are granted at the start of the test.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
        context.sendBroadcast(sms);
    }

    @Test
    public void checksTheNumberThenTakesTheCodeFromTheSms() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginDialog dialog = new LoginDialog(activity);
        dialog.show();
        TextView hint = dialog.findViewById(R.id.textHint);
        TextView error = dialog.findViewById(R.id.textBadNumber);
        EditText phone = dialog.findViewById(R.id.inputPhone);
        View register = dialog.findViewById(R.id.btnDoRegister);
        assertEquals(context.getString(R.string.registerHint), hint.getText().toString());
        assertEquals(View.GONE, error.getVisibility());

        // Three refusals: an empty field, a number without a leading plus, and one that is too
        // short.
        for (String bad : new String[]{"", "584121234567", "+58412"}) {
            phone.setText(bad);
            // The error is hidden before each click, so the until below sees it turn visible for
            // this input rather than stay on from the last one.
            error.setVisibility(View.GONE);
            register.performClick();
            until(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(context.getString(R.string.badNumber), error.getText().toString());
        }

        // A code the server never sent is refused: the register step again, the phone not activated.
        phone.setText("+584121234567");
        register.performClick();
        until(() -> dialog.findViewById(R.id.validationCode).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.registerWaits), hint.getText().toString());
        ((EditText) dialog.findViewById(R.id.validationCode)).setText("123");
        // 123 is not the code the server issued, so validation must fail.
        dialog.findViewById(R.id.btnValidate).performClick();
        until(() -> context.getString(R.string.badValidation).equals(error.getText().toString()));
        // The dialog returns to its register step, so register can be clicked again below.
        until(() -> register.getVisibility() == View.VISIBLE);
        // A refused code must leave the phone not activated.
        assertFalse(Preferences.getInstance(context).getBoolean(Preferences.PHONE_ACTIVATED));

        register.performClick();
        until(() -> dialog.findViewById(R.id.validationCode).getVisibility() == View.VISIBLE);
        // The code is read from the server only after the second register click, which requested
        // it.
        String code = server.smsCodeFor("+584121234567");
        // The body is a fixed prefix followed by the code, from which the dialog must pick the
        // code out itself.
        receiveSms("Your code. RM-VALIDATION-CODE: " + code);
        until(() -> !dialog.isShowing());

        Preferences prefs = Preferences.getInstance(context);
        // The dialog stores the code, the activation flag and the number as USER_ID.
        assertEquals(code, prefs.getString(Preferences.ACTIVATION_CODE));
        assertTrue(prefs.getBoolean(Preferences.PHONE_ACTIVATED));
        assertEquals("+584121234567", prefs.getString(Preferences.USER_ID));
        // MessangiInstanceId reads the activation as the dialog saved it.
        restart(options(server.appPrivateKey()));
        assertEquals("+584121234567", MessangiInstanceId.getInstance().getUserID());
        // The dialog stays closed across the restart.
        assertFalse(dialog.isShowing());
    }
}
