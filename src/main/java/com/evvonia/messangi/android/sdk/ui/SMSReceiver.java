/*
 * Reads the validation code from an incoming SMS and stores it under "activationCode", where
 * LoginDialog's polling loop looks for it. Only the first message that carries the marker text is
 * used.
 */
package com.evvonia.messangi.android.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.evvonia.messangi.android.sdk.Preferences;

public class SMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();           
        SmsMessage[] msgs = null;
        String str = null;
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus != null) {
        	msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
	        	// On M and above the PDU is decoded as 3gpp first, and as 3gpp2 if that gives
	        	// null.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        	msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], "3gpp");
	                if (msgs[i] == null)
		        		msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], "3gpp2");
	        	}
	        	else {
		        	msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
	        	}
        	    String body = msgs[i].getMessageBody();
        	    if (body.contains("RM-VALIDATION-CODE:")) 
        	    {
        	    	// The offset 20 is the length of the marker with its trailing space: in "Code
        	    	// RM-VALIDATION-CODE: 4821 " the marker starts at 5, so the text from 25 on,
        	    	// trimmed, is "4821".
        	    	str = body.substring(body.indexOf("RM-VALIDATION-CODE: ")+20).trim();
        	    	break;
        	    }
        	}
            // If no message carries the marker, str is still null and null is saved.
            Preferences.getInstance(context).saveValue("activationCode", str);
        }
	}
}
