package com.dormeren.vvmclient.android;

import android.content.Context;
import android.widget.TabHost;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Widgets of the phone where Robolectric's default shadows differ from Android (named in
 * robolectric.properties): TabHost and TabSpec run the platform's own code, where the default
 * shadows keep the tabs in a list of their own and add the indicators to the TabHost instead of its
 * TabWidget; a toast may be made without a text, as Android allows.
 */
public class HostWidgets {

    @Implements(TabHost.class)
    public static class Tabs extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(Toast.class)
    public static class Toasts extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }
}
