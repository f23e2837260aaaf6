/*
 * Wraps either a platform SmsMessage or raw bytes behind one interface for body, user data and
 * sender. Each getter delegates to the SmsMessage when one is held; otherwise it uses the stored
 * bytes and address.
 */
package com.dormeren.vvmclient.android.service.sms;

import android.telephony.SmsMessage;

import com.dormeren.vvmclient.android.util.Logger;

public class SwSmsMessage {

	private final static String TAG = Logger.getTagForClass(SwSmsMessage.class);
	
	public SwSmsMessage(SmsMessage message) {
		this.message = message;
		originatingAddress="";
	}

	public SwSmsMessage(byte[] message) {
		int n;
		// Scans back from the end and drops trailing bytes below 0x20. For example, "ab\r\n" keeps
		// 2 bytes, and an array of only control bytes becomes empty.
		for (n = message.length; n > 0 && (message[n-1] & 0xff) < 0x20; n--) {
		}
		this.data = new byte[n];
		System.arraycopy(message, 0, this.data, 0, n);
		this.message = null;
		originatingAddress="";
	}
	
	public SwSmsMessage(byte[] message, String source_number) {
		int n;
		for (n = message.length; n > 0 && (message[n-1] & 0xff) < 0x20; n--) {
		}
		this.data = new byte[n];
		System.arraycopy(message, 0, this.data, 0, n);
		this.message = null;
		originatingAddress=source_number;
	}

	public String getMessageBody() {
		// Raw bytes are decoded with the platform default charset.
		return (this.message != null) ? this.message.getMessageBody() : new String(this.data);
	}

	public byte[] getUserData() {
		return (this.message != null) ? this.message.getUserData() : this.data;
	}
	
	public String getOriginatingAddress() {
		// Raw-byte messages return "" from the one-argument constructor, never null.
		return (this.message != null) ? this.message.getOriginatingAddress() : this.originatingAddress;
	}
	
	private SmsMessage message;
	private byte data[];
	private String originatingAddress;
}
