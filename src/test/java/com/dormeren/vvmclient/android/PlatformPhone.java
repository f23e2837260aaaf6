package com.dormeren.vvmclient.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowSmsManager;

import com.dormeren.vvmclient.android.tools.VVMApplication;

import com.android.internal.telephony.GsmAlphabet;

/**
 * The phone on the operator's mobile network: besides {@link Phone}'s part it carries the SMS the app
 * sends to the voicemail platform stand-in (stubs/, through its control interface) and delivers the
 * platform's SMS to the app as the network would (binary SMS to the VVM port). Each phone has a
 * number of its own, so that tests share one running stand-in without meeting each other's
 * subscribers. The stand-in is started for this JVM when none runs.
 */
public class PlatformPhone extends Phone {
    public static final String CONTROL = "http://127.0.0.1:18080";
    /** The application port of the app's binary SMS receiver (manifest). */
    private static final int VVM_PORT = 5499;
    private static Process sStandIn;

    /** This phone's own line number. */
    public final String number = "+1555" + (1000000 + new Random().nextInt(9000000));
    private ShadowSmsManager.TextSmsParams mLastSent;

    public PlatformPhone() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(number);
        // Robolectric keeps the SmsManager between tests: an SMS of an earlier test is not this phone's.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        startStandIn();
    }

    /** The platform knows this phone's subscriber in the given state (P, N or R). */
    public void provision(String state) {
        control("POST", "/provision?number=" + enc(number) + "&state=" + state, null);
    }

    /** The phone sends STATUS to the platform, which answers with its STATUS SMS. */
    public void askStatus() {
        control("POST", "/sms/mo?from=" + enc(number) + "&to="
                + enc(VVMApplication.getServiceConfiguration().getParameter("destination_number")) + "&body=STATUS", null);
    }

    /** A caller leaves a voicemail for this phone; answers the platform's "uid=..;id=..". */
    public String deposit(String caller, int seconds, byte[] amr) {
        return control("POST", "/deposit?to=" + enc(number) + "&from=" + enc(caller) + "&duration=" + seconds, amr);
    }

    @Override
    protected void exchange() {
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sent != null && sent != mLastSent) {
            mLastSent = sent;
            control("POST", "/sms/mo?from=" + enc(number) + "&to=" + enc(sent.getDestinationAddress())
                    + "&body=" + enc(sent.getText()), null);
            report(sent.getSentIntent());
            report(sent.getDeliveryIntent());
        }
        for (String line : control("GET", "/sms/mt?to=" + enc(number), null).split("\n")) {
            if (line.contains("\t")) {
                receive(line.substring(0, line.indexOf('\t')), line.substring(line.indexOf('\t') + 1));
            }
        }
    }

    /**
     * The network delivers a binary SMS to the receivers that listen on the VVM port. Its 8-bit data
     * is in the GSM alphabet, which this phone (config_sms_decode_gsm_8bit_data) reads as the text.
     */
    public void receive(String from, String body) {
        Intent intent = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:" + VVM_PORT));
        intent.putExtra("pdus", pdus(from, GsmAlphabet.stringToGsm8BitPacked(body)));
        intent.putExtra("format", "3gpp");
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Intent delivery = new Intent(intent);
            delivery.setComponent(new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name));
            app.sendOrderedBroadcast(delivery, null);
        }
        // Robolectric gives a receiver the result of its latest broadcast: let it take this one first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(PendingIntent result) {
        if (result != null) {
            try {
                result.send(Activity.RESULT_OK);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** GSM SMS-DELIVER PDUs of 8-bit data to the VVM port, concatenated when the data needs several. */
    static Object[] pdus(String from, byte[] data) {
        int chunk = 128;
        int parts = (data.length + chunk - 1) / chunk;
        Object[] pdus = new Object[parts];
        for (int part = 0; part < parts; part++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0x00); // no service centre address
            pdu.write(0x44); // SMS-DELIVER, no more messages, user data header present
            String digits = from.replaceAll("[^0-9]", "");
            pdu.write(digits.length());
            pdu.write(from.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int low = digits.charAt(i) - '0';
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                pdu.write(high << 4 | low);
            }
            pdu.write(0x00); // protocol identifier
            pdu.write(0x04); // 8-bit data
            pdu.write(new byte[] { 0x62, 0x21, 0x71, 0x31, 0x40, 0x00, 0x00 }, 0, 7);
            int from_ = part * chunk;
            int length = Math.min(chunk, data.length - from_);
            byte[] header = { 11, 0x05, 0x04, (byte) (VVM_PORT >> 8), (byte) VVM_PORT, 0x00, 0x00,
                    0x00, 0x03, 0x2A, (byte) parts, (byte) (part + 1) };
            pdu.write(header.length + length);
            pdu.write(header, 0, header.length);
            pdu.write(data, from_, length);
            pdus[part] = pdu.toByteArray();
        }
        return pdus;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** One request to the stand-in's control interface; answers its text, fails on an error status. */
    public static String control(String method, String path, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(CONTROL + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream"); // not a form
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new IllegalStateException(method + " " + path + ": " + status + " " + answer);
            }
            return answer;
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path, e);
        }
    }

    private static boolean standInAnswers() {
        try {
            control("GET", "/sms/mt?to=0", null);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** The stand-in makes the gateway's trust store (the pom names it) at its first start. */
    static boolean trustStoreMade() {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        return trustStore == null || new File(trustStore).isFile();
    }

    /** Starts stubs/target/platform-stub.jar for this JVM unless a stand-in already answers. */
    static synchronized void startStandIn() {
        if (sStandIn != null || standInAnswers()) {
            return;
        }
        File jar = new File("stubs/target/platform-stub.jar");
        if (!jar.isFile()) {
            throw new IllegalStateException("Build the platform stand-in first: mvn -f stubs/pom.xml package");
        }
        try {
            sStandIn = new ProcessBuilder("java", "-jar", jar.getPath()).redirectErrorStream(true)
                    .redirectOutput(new File("target/platform-stub.log")).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Process standIn = sStandIn;
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        for (int i = 0; i < 600 && !(standInAnswers() && trustStoreMade()); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
