/*
 * Builds the text of one outgoing client SMS from its type and hands it to the platform
 * SmsManager. STATUS has a fixed body, while ACTIVATE and DEACTIVATE append the protocol_version
 * and client_type parameters, read from the service configuration when the object is built. The
 * body never changes after construction. Sending reads the destination number from the
 * configuration on each call, and it returns false rather than throwing when that number is
 * missing or the platform rejects the message.
 */
package com.dormeren.vvmclient.android.service.sms.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public class ClientSms {
	
	private static final String TAG = Logger.getTagForClass(ClientSms.class);

	/**
	 * Broadcast actions for the sent and delivered PendingIntents; the intents carry no extras, so
	 * a result cannot be tied to a particular message.
	 */
	public static final String SMS_SENT = "com.dormeren.vvmclient.android.ClientSms.SMS_SENT";
	public static final String SMS_DELIVERED = "com.dormeren.vvmclient.android.ClientSms.SMS_DELIVERED";
	
	public enum SMSType {STATUS, ACTIVATE, DEACTIVATE};
	
	private final String SMSTYPE_CONTENT_STATUS = "STATUS"; 
	private final String SMSTYPE_CONTENT_ACTIVATE = "Activate:pv=";
	private final String SMSTYPE_CONTENT_DEACTIVATE = "Deactivate:pv=";
	
    private final String mContent; 
    
    public ClientSms(SMSType type) {
       switch(type) {
       case STATUS:
    	   mContent = SMSTYPE_CONTENT_STATUS;
    	   Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Client SMS type : status  Content SMS :"+mContent);
    	   break;
       case ACTIVATE:
    	   // Example: with protocol_version 13 and client_type abc the body is
    	   // "Activate:pv=13;ct=abc"; a missing parameter that comes back null is concatenated as
    	   // the text "null".
    	   mContent = SMSTYPE_CONTENT_ACTIVATE+VVMApplication.getServiceConfiguration().getParameter("protocol_version")+";ct="+VVMApplication.getServiceConfiguration().getParameter("client_type");
    	   Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Client SMS type :Activate Content SMS :"+mContent);
    	   break;
       case DEACTIVATE:
    	   mContent = SMSTYPE_CONTENT_DEACTIVATE+VVMApplication.getServiceConfiguration().getParameter("protocol_version")+";ct="+VVMApplication.getServiceConfiguration().getParameter("client_type");
    	   Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Client SMS type :Deactivate Content SMS :"+mContent);
    	   break;
       // Not reached for the three declared types, and a null type never gets here, because
       // switching on a null enum throws NullPointerException.
       default : mContent = "";
       }
   }
    
    /**
     * Sends the body as a text SMS to the service configuration's destination_number; the sent and
     * delivered results reach ClientSmsReceiver.
     */
    boolean sendSMS() {
    	String destination = VVMApplication.getServiceConfiguration().getParameter("destination_number");
    	if (destination == null || destination.length() == 0) {
    		Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|No destination number, SMS not sent");
    		return false;
    	}
    	Context context = VVMApplication.getContext();
    	// Both requests use request code 0 and flags 0, so repeated sends with the same action get
    	// the existing matching PendingIntent back rather than a new one.
    	PendingIntent sent = PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT), 0);
    	PendingIntent delivered = PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIVERED), 0);
    	try {
    		SmsManager.getDefault().sendTextMessage(destination, null, mContent, sent, delivered);
    	} catch (RuntimeException e) {
    		Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|SMS not sent", e);
    		return false;
    	}
    	Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|SMS sent to "+destination+" : "+mContent);
    	return true;
    }
    

}
