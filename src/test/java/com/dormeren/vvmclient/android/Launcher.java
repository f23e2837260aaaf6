package com.dormeren.vvmclient.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.ui.activity.BootStrap;

/**
 * Starts the app the way a user does, on a phone played by {@link PlatformPhone} (the voicemail
 * platform stand-in of stubs/ when it runs), then prints which screen and dialog show with their texts
 * and writes target/screen.png. Run: mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dlaunch.millis=N runs the phone longer, -Dlaunch.log=true prints the app's log;
 * -Dlaunch.ready=true starts as a phone that ran the app before for a READY subscriber, with
 * -Dlaunch.voicemails=N voicemails left on the platform).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws IOException {
        if (Boolean.getBoolean("launch.log")) {
            ShadowLog.stream = System.out;
        }
        PlatformPhone phone = new PlatformPhone();
        if (Boolean.getBoolean("launch.ready")) {
            returningSubscriber(phone, Integer.getInteger("launch.voicemails", 0));
        }
        phone.launch(BootStrap.class);
        phone.run(Long.getLong("launch.millis", 3000));
        Activity activity = phone.top();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogView = null;
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage() : ""));
            dialogView = dialog.getWindow().getDecorView();
            printTexts(dialogView, "  ");
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialogView != null) {
            canvas.drawARGB(96, 0, 0, 0);
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * A phone that ran the app before for a READY subscriber: the platform's STATUS has given the app
     * its account, and callers have left voicemails, alternately from two numbers.
     */
    private static void returningSubscriber(PlatformPhone phone, int voicemails) throws IOException {
        phone.provision("R");
        File amr = File.createTempFile("voicemail", ".amr");
        HostAudio.writeAmr(amr, 2000);
        for (int i = 0; i < voicemails; i++) {
            phone.deposit(i % 2 == 0 ? "+15557770001" : "+15557770002", 2 + i, Files.readAllBytes(amr.toPath()));
        }
        phone.askStatus();
        Application.synchronizeStoredVersionCode();
        Application.updateNutStatus();
        phone.run(2000);
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
