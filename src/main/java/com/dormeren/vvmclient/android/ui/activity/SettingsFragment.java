/*
 * Shows the voicemail client's settings screen from an XML preference resource and acts on the
 * user's choices. Each onResume hides items that the operator configuration turns off. It also
 * attaches one shared change listener that writes toggles into VVMPreferences, and labels the
 * service item by the current provisioning status. Taps go through onPreferenceTreeClick, which
 * opens other screens, asks before marking messages deleted, posts an activation or deactivation
 * form over HTTPS in an AsyncTask, or loads system ringtones in a second AsyncTask for a pick-list
 * dialog. mPosition and mRingtoneName carry the ringtone choice between the loading task and that
 * dialog's listeners.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.VvmRingTone;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.DialogUtil;
import com.dormeren.vvmclient.android.util.IntentUtil;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.NetworkStatus;
import com.dormeren.vvmclient.android.util.PreferenceUtil;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.dataprovider.MessageDataProvider;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = Logger.getTagForClass(SettingsFragment.class);

    /**
     * Broadcast actions sent after a confirmed wipe: the first after the trash is emptied, the
     * second after all messages are marked deleted.
     */
    static final String BCAST_ACTION_EMPTY_TRASH = "bcast_action_empty_wipe";
    static final String BCAST_ACTION_WIPE = "bcast_action_wipe";

    private Context mContext;
    /**
     * Row selected in the sound dialog: 0 is the default notification sound, 1 is mute, 2 and up
     * are system ringtones in list order; -1 until a choice is known.
     */
    private int mPosition = -1;
    /**
     * Title of the stored ringtone, matched against ringtone titles to find mPosition; set empty
     * for the default and mute choices.
     */
    private String mRingtoneName = "";
    private PreferenceScreen mRoot = null;

    /**
     * True when the request being sent asks to activate, because the status was PROVISIONED. It is
     * written in doInBackground and read back in onPostExecute to pick the new status and toast.
     */
    private Boolean currentStatusServiceVvvm = false;

    private AlertDialog mWipeDialog;
    private AlertDialog mAboutDialog;
    private AlertDialog mSoundDialog;

    private Preference serviceActivationPref;
    private Preference serviceSoundPref;
    private VVMPreferences mVVMPreferences;

    private Configuration mConf;

    /**
     * True only while onPreferenceTreeClick runs.
     */
    boolean mSelfChange = false;

    public static final int CODE_RESUME = 1;

    /**
     * Filled from the imap_user parameter when the service item is tapped; the request task uses
     * it only in its log lines.
     */
    private String realPhoneNumberUser =  "";
    /**
     * Shown by ServiceDefaultSound while ringtones load and dismissed in its onPostExecute.
     */
    private ProgressDialog progDailog = null;

    /**
     * Returns whether Android should keep the new value. For the LED, notification, group and
     * vibrate toggles it ignores newValue and stores the opposite of the flag VVMPreferences
     * currently holds, so a stored false becomes true on each change.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            boolean ret = true;
            if (getString(R.string.settings_key_notification_led).equals(preference.getKey())) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|New Notification Led status ="
                 + !(VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationLed()));
                VVMPreferences.getInstance(mContext).put(
                        preference.getKey(), !(VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationLed()));
            }
            if (getString(R.string.settings_key_enable_notifications).equals(preference.getKey())) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|New Notification status ="
                 + !(VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationsEnable()));
                VVMPreferences.getInstance(mContext).put(
                        preference.getKey(), !(VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationsEnable()));
            }
            if (getString(R.string.settings_key_group_messages).equals(preference.getKey())) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|New Group Messages Status ="
                 + !(VVMPreferences.getInstance(VVMApplication.getContext()).isGroupMessages()));
                VVMPreferences.getInstance(mContext).put(
                        preference.getKey(), !(VVMPreferences.getInstance(VVMApplication.getContext()).isGroupMessages()));
            }

            if (getString(R.string.settings_key_notification_vibrate).equals(preference.getKey())) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|New Notification Vibrate  Status ="
                        + !(VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationVibrate()));
                VVMPreferences.getInstance(mContext).put(
                        preference.getKey(), !(VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationVibrate()));
            }
            if (getString(R.string.settings_key_enable_trash).equals(preference.getKey())) {
                // Only unchecking trash goes through wipeMessages; checking it passes with ret
                // true. In read-only mode, or when trash holds no messages, wipeMessages returns
                // true and the checkbox unchecks at once.
                if (Boolean.FALSE.equals(newValue)) {
                    // wipeMessages returns false while its confirmation dialog is open, so the
                    // trash checkbox stays checked. It is turned off only when the user confirms.
                    // If the user cancels, trash stays enabled.
                    ret = wipeMessages("trash", new WipeMessagesCallback() {

                        public void onMessagesWiped() {
                            ((CheckBoxPreference) preference).setChecked(false);
                        }
                    });
                }
            } else if (getString(R.string.settings_key_automatic_playback).equals(preference.getKey())) {
                // Stores the chosen list value upper-cased, so a value "on" would be saved as
                // "ON".
                VVMPreferences.getInstance(mContext).put(getString(R.string.settings_key_automatic_playback),
                        newValue.toString().toUpperCase());
            }

            return ret;
        }
    };

    /**
     * Inflates the preference tree once. It caches the activity context, the configuration and the
     * preference store that later callbacks read.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        mContext = getActivity();
        mConf = VVMApplication.getConfiguration();
        mVVMPreferences = VVMPreferences.getInstance(VVMApplication.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken again on each resume, because items removed below change the tree.
        mRoot = getPreferenceScreen();

        // Removing these before the lookups below makes findPreference return null for them, which
        // is why every listener is attached behind a null check.
        if (!mConf.isOperatorEnabled("trash")) {
            PreferenceUtil.seekAndDestroyPreference(getString(R.string.settings_key_enable_trash), mRoot);
            PreferenceUtil.seekAndDestroyPreference(getString(R.string.settings_key_delete_trash_messages), mRoot);
        }
        if (!mConf.isOperatorEnabled("favorites")) {
                PreferenceUtil.seekAndDestroyPreference(getString(R.string.settings_key_display_favorite), mRoot);
        }

        Preference trashPref = mRoot.findPreference(getString(R.string.settings_key_enable_trash));
        Preference groupMessages = mRoot.findPreference(getString(R.string.settings_key_group_messages));
        Preference isEnableNotification = mRoot.findPreference(getString(R.string.settings_key_enable_notifications));
        Preference isEnableLed = mRoot.findPreference(getString(R.string.settings_key_notification_led));
        Preference isVibrateEnable = mRoot.findPreference(getString( R.string.settings_key_notification_vibrate));
        ListPreference isAutomaticPlayback = (ListPreference) mRoot.findPreference(getString( R.string.settings_key_automatic_playback));

        if(isVibrateEnable != null){
            isVibrateEnable.setOnPreferenceChangeListener(mChangeListener);
        }
        if (isEnableLed != null) {
            isEnableLed.setOnPreferenceChangeListener(mChangeListener);
        }

        if (isEnableNotification != null) {
            isEnableNotification.setOnPreferenceChangeListener(mChangeListener);
        }
        if (groupMessages != null) {
            groupMessages.setOnPreferenceChangeListener(mChangeListener);
        }
        if (trashPref != null) {
            trashPref.setOnPreferenceChangeListener(mChangeListener);
        }

        if (isAutomaticPlayback != null) {
            isAutomaticPlayback.setOnPreferenceChangeListener(mChangeListener);
        }


        serviceActivationPref = mRoot.findPreference(getString(R.string.settings_key_deactivate_service));
        serviceSoundPref = mRoot.findPreference(getString(R.string.settings_key_notification_sound));
        // NEW and READY mean the service is on, so the item offers deactivation. PROVISIONED means
        // it is off, so the item offers activation. Any other status removes the item.
        if (serviceActivationPref != null) {
            switch (SubscribingStatus.get().getCurrentLocalStatus()) {
                case NEW:
                case READY:
                    serviceActivationPref.setTitle(R.string.settings_deactivate_service_title);
                    serviceActivationPref.setSummary(R.string.settings_deactivate_service_summary);
                    break;
                case PROVISIONED:
                    serviceActivationPref.setTitle(R.string.settings_activate_service_title);
                    serviceActivationPref.setSummary(R.string.settings_activate_service_summary);
                    break;
                default:
                    PreferenceUtil.seekAndDestroyPreference(getString(R.string.settings_key_deactivate_service), mRoot);
                    break;
            }

        }
    }

    /**
     * Starts the background POST; its result returns through SendServiceConnection.onPostExecute
     * on the UI thread.
     */
    protected void sendResuestActivation() {

        new SendServiceConnection().execute();
    }

    /**
     * Dispatches a tap by comparing the preference key with each known key and returns true for
     * handled keys, so Android takes no default action for them; any other key goes to the
     * superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        mSelfChange = true;
        boolean ret = true;

        if (getString(R.string.settings_key_greeting).equals(preference.getKey())) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Settings Greeting is pressed ");
            IntentUtil.launchGreeting(mContext);

        } else if (getString(R.string.settings_key_pin_code).equals(preference.getKey())) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Settings Pin Code is pressed ");
            ((PreferencesAcitivityManager) getActivity())
                    .launchPINCodeSetupFragment();

        } else if (getString(R.string.settings_key_deactivate_service).equals(preference.getKey())) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Settings Deactivate Service is pressed ");
            realPhoneNumberUser = VVMApplication.getServiceConfiguration().getParameter("imap_user");

            // Without a connection only a toast is shown and nothing is sent.
            if (!NetworkStatus.get().isConnected()) {
                    ToastManager.getInstance().shortToast(mContext,
                            R.string.bootstrap_no_network_error_dialog_text);

            } else {

                // The item stays disabled until onPostExecute re-enables it, blocking a second
                // request while one is in flight; the ongoing-change flag is set before sending.
                serviceActivationPref.setEnabled(false);
                mVVMPreferences.put(VVMPreferences.PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE, true);
                sendResuestActivation();
            }
        } else if (getString(R.string.settings_key_delete_trash_messages).equals(preference.getKey())) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Settings Delete trash messages is pressed ");
            // The "trash" tag limits the wipe to trash messages; the null tag in the next branch
            // covers all messages.
            wipeMessages("trash", mEmptyTrashCallback);
        } else if (getString(R.string.settings_key_delete_all_messages).equals(preference.getKey())) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Settings Delete All messages is pressed ");
            wipeMessages(null, mWipeCallback);
        } else if (getString(R.string.settings_key_user_guide).equals(preference.getKey())) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Settings User Guide is pressed ");
            IntentUtil.startUserGuide(mContext);
        } else if (getString(R.string.settings_key_about).equals(preference.getKey())) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Settings About is pressed ");
            showAboutDialog();

        } else if (getString(R.string.settings_key_notification_sound).equals(preference.getKey())) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Settings Notification Sound is pressed ");
            // Disabled until the ringtone task has shown its dialog, so repeated taps start no
            // further loads.
            serviceSoundPref.setEnabled(false);

            getDefaultSoundList();
        } else {
            ret = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        mSelfChange = false;
        return ret;
    }

    private void getDefaultSoundList() {
        new ServiceDefaultSound().execute();
    }

    /**
     * Seeds the dialog's selection from the stored sound: the mute value gives row 1 and the
     * default notification URI gives row 0. Any other non-empty URI only resolves mRingtoneName,
     * which onPostExecute then matches against titles to set the row. An empty stored value, or a
     * URI that resolves to null, leaves both fields as they were.
     */
    private void initDataListSoundNotifications(String settingKeySoundNotification) {
        final String toneUriId = VVMPreferences.getInstance(mContext).getString(settingKeySoundNotification, "");

        if (toneUriId.equals(getActivity().getResources().getString(R.string.setting_notification_mute_index))) {
            mRingtoneName = "";
            mPosition = 1;

        } else if (toneUriId.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
            mRingtoneName = "";
            mPosition = 0;
        } else if (!StringUtil.isEmpty(toneUriId)) {
            VvmRingTone ring = CommonUtil.getRingtoneInformation(getActivity(), toneUriId);
            if (ring != null) {
                mRingtoneName = ring.getSoundName();

            }
        }

    }

    /**
     * Builds an HTTP 1.1 client that knows only the https scheme, on the port parsed from the
     * nut_sms_port string resource; a non-numeric resource makes Integer.parseInt throw
     * NumberFormatException. Callers shut its connection manager down when done.
     */
    public HttpClient createHttpClient() {
        SSLSocketFactory sslSocketFactory = null;
        sslSocketFactory = SSLSocketFactory.getSocketFactory();
        HttpParams params = new BasicHttpParams();
        // Content is encoded as ISO-8859-1, and the Expect: 100-continue handshake lets the server
        // answer before the body is sent.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("https", sslSocketFactory, Integer.parseInt(mContext
                .getString(R.string.nut_sms_port))));

        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * Sends one activation or deactivation form to the vvg_address_ip URL and updates the status
     * and service item from the reply. The status code travels as a string: -1 when the request
     * throws, otherwise the HTTP code.
     */
    private class SendServiceConnection extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            int code = -1;
            HttpClient httpclient = createHttpClient();
            HttpPost httpPost = new HttpPost(VVMApplication.getServiceConfiguration().getParameter("vvg_address_ip"));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            final SubscribingStatus.ProvisioningStatus status = SubscribingStatus.get().getCurrentLocalStatus();
            // PROVISIONED means the service is off, so the request asks to activate; every other
            // status asks to deactivate.
            currentStatusServiceVvvm = (SubscribingStatus.ProvisioningStatus.PROVISIONED == status) ? true : false;
            String userPhoneNumber = VVMApplication.getServiceConfiguration().getParameter("imap_user");

            // The form carries three fields: from (the imap_user number), key (Activate or
            // Deactivate) and a fixed text value.
            nameValuePairs.add(new BasicNameValuePair("from", userPhoneNumber));
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|current status before sending Request activation/desactivate service from Preferences :" + String.valueOf(currentStatusServiceVvvm));
            if (currentStatusServiceVvvm) {
                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|Request to activate VVMC  from Preferences View: phone number =" + realPhoneNumberUser);
                nameValuePairs.add(new BasicNameValuePair("key", "Activate"));
            } else {
                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|Request to deactivate VVMC  from Preferences View: phone number =" + realPhoneNumberUser);
                nameValuePairs.add(new BasicNameValuePair("key", "Deactivate"));
            }
            nameValuePairs.add(new BasicNameValuePair("text", "acmevoice"));

            try {
                // Without a charset argument UrlEncodedFormEntity encodes the pairs as
                // application/x-www-form-urlencoded in ISO-8859-1.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httpPost);
                // Only the status code is read; the response body is left unread.
                code = response.getStatusLine().getStatusCode();

            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|exception to send request :" + e.getMessage());

            } finally {
                // Releases the connection, read or not, and the client's connection manager.
                httpclient.getConnectionManager().shutdown();
            }
            // For example, a successful reply gives "200" and an exception gives "-1".
            return "" + code;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|result activation response " + result);
            // Only 200 counts as success. Any other code, including -1, leaves the status and
            // title unchanged and shows no toast, but the item is re-enabled either way.
            if (Integer.parseInt(result) == 200) {
                // A successful deactivation moves the local status to PROVISIONED and a successful
                // activation to READY, matching how onResume labels the item.
                if (!currentStatusServiceVvvm) {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|request of destactivate service is ok");
                    SubscribingStatus.get().setCurrentStatus(SubscribingStatus.ProvisioningStatus.PROVISIONED);
                    serviceActivationPref.setTitle(R.string.settings_activate_service_title);
                    serviceActivationPref.setSummary(R.string.settings_activate_service_summary);
                } else {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|request of activate service is ok");
                    SubscribingStatus.get().setCurrentStatus(SubscribingStatus.ProvisioningStatus.READY);
                    serviceActivationPref.setTitle(R.string.settings_deactivate_service_title);
                    serviceActivationPref.setSummary(R.string.settings_deactivate_service_summary);
                }
                ToastManager.getInstance().shortToast(mContext,
                        currentStatusServiceVvvm ? R.string.settings_toast_activation_request_sent
                                : R.string.settings_toast_desactivation_request_sent);
            }
            serviceActivationPref.setEnabled(true);
        }

    }

    /**
     * Loads system ringtones off the UI thread behind a progress dialog. It then builds a
     * single-choice dialog with two fixed rows, default sound and mute, ahead of the ringtones in
     * list order.
     */
    private class ServiceDefaultSound extends AsyncTask<String, Void, ArrayList<Ringtone>> {

        protected void onPreExecute() {

            progDailog = new ProgressDialog(getActivity());
            progDailog.setMessage(getActivity().getString(R.string.setting_list_loading_sound));
            progDailog.setIndeterminate(false);
            progDailog.setCancelable(true);
            progDailog.show();
            // Cancelable is set back to false once shown, so the back key cannot dismiss it while
            // loading.
            progDailog.setCancelable(false);
        }

        @Override
        protected ArrayList<Ringtone> doInBackground(String... arg0) {
            // Runs on the worker thread, passing the activity to the ringtone lookup.
            return CommonUtil.getSystemRingtones(getActivity());
        }

        @Override
        protected void onPostExecute(final ArrayList<Ringtone> result) {
            if (progDailog.isShowing()) {
                progDailog.dismiss();
            }

            // Run after loading so mRingtoneName reflects the stored sound before the title
            // matching in the loop.
            initDataListSoundNotifications(getString(R.string.settings_key_notification_sound));

            ArrayList<String> soundNameList = new ArrayList<String>();
            soundNameList.add(getActivity().getResources().getString(R.string.setting_message_default_sound));
            soundNameList.add(getActivity().getResources().getString(R.string.setting_list_sound_mute));

            // Ringtone i lands at row i + 2; if the stored title equals the third ringtone's (i =
            // 2), mPosition becomes 4. When titles repeat, the last match wins.
            for (int i = 0; i < result.size(); i++) {
                Ringtone ring = result.get(i);
                String name = ring.getTitle(getActivity());
                soundNameList.add(name);
                if (mRingtoneName.equals(name)) {
                    mPosition = i + 2;
                }
            }

            final String[] soundNameArray = soundNameList.toArray(new String[soundNameList.size()]);
            String title = getActivity().getResources().getString(R.string.setting_list_sound_title_alert);

            DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {

                // Records the highlighted row and previews it. Row 0 plays the system default
                // notification sound, rows from 2 play ringtone index - 2, and row 1 (mute) plays
                // nothing. Nothing is saved until the confirm button.
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    mPosition = index;
                    if (index == 0) {
                        // Any exception while getting or playing the default sound is only logged;
                        // the selection still stands.
                        try {
                            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Default Notification is pressed ");

                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone ringtone = RingtoneManager.getRingtone(VVMApplication.getContext(), notification);
                            ringtone.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Default Notification is pressed " + e.getMessage());
                        }

                    } else if (index > 1) {
                        Ringtone ring = result.get(index - 2);
                        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|" + ring.getTitle(mContext) + " Settings User Guide is pressed ");
                        ring.play();
                    }

                }
            };

            DialogInterface.OnClickListener onConfirmClickListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // A which of 0 saves the choice in mPosition and 1 only logs; any other value
                    // does nothing.
                    switch (which) {
                        case 1:
                            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Cancel button is pressed ");
                            break;

                        case 0:
                            // Rows 0 and 1 store the default URI string and the mute resource
                            // string, the same values initDataListSoundNotifications checks when
                            // the dialog reopens.
                            if (mPosition == 0) {
                                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Default Notification Sound is selected ");
                                VVMPreferences.getInstance(mContext).put(getString(R.string.settings_key_notification_sound),
                                        Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                            } else if (mPosition == 1) {
                                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings| Dicret Mode is selected ");
                                VVMPreferences.getInstance(mContext).put(getString(R.string.settings_key_notification_sound), getActivity().getResources().getString(R.string.setting_notification_mute_index));

                            } else if (mPosition > 1) {
                                // Looks the ringtone up by its place in the system list, offset by
                                // the two fixed rows, and stores its URI id; nothing is stored if
                                // the lookup returns null.
                                VvmRingTone ring = CommonUtil.getRingtoneInformation(getActivity(), mPosition - 2);
                                if (ring != null) {
                                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|" + ring.getSoundName() + " Notification Sound is selected ");
                                    VVMPreferences.getInstance(mContext).put(getString(R.string.settings_key_notification_sound), ring.getUriId());
                                }
                            }

                            break;
                    }
                }

            };

            // mPosition is passed as the initially checked row, so -1 shows none checked.
            mSoundDialog = DialogUtil.getSelectionListDialog(getActivity(), title, soundNameArray, mPosition,
                    R.string.setting_list_sound_button_ok, R.string.setting_list_sound_button_cancel, onItemClickListener,
                    onConfirmClickListener);
            mSoundDialog.show();
            // Re-enabled here, after the dialog is up, pairing with the disable in
            // onPreferenceTreeClick.
            serviceSoundPref.setEnabled(true);



        }
    }

    /**
     * Called after the user confirms a wipe and the matching messages have been marked deleted.
     */
    private interface WipeMessagesCallback {
        void onMessagesWiped();
    }

    /**
     * Used by the delete-trash item; the trash checkbox passes its own callback instead.
     */
    WipeMessagesCallback mEmptyTrashCallback = new WipeMessagesCallback() {

        public void onMessagesWiped() {
            mContext.sendBroadcast(new Intent(BCAST_ACTION_EMPTY_TRASH));
        }
    };
    WipeMessagesCallback mWipeCallback = new WipeMessagesCallback() {

        public void onMessagesWiped() {
            mContext.sendBroadcast(new Intent(BCAST_ACTION_WIPE));
        };
    };

    /**
     * The version code is formatted as the argument of the about text; the dialog's single button
     * only closes it.
     */
    private void showAboutDialog() {
        // Lookup & interpolate app version into the about dialog.
        final int version_code = CommonUtil.getVersionCode(getActivity());
        mAboutDialog = new AlertDialog.Builder(mContext).setTitle(R.string.preferences_about_dialog_title)
                .setMessage(getString(R.string.preferences_about_dialog_text, version_code + ""))
                .setPositiveButton(R.string.preferences_about_dialog_done_btn, null).show();

    }

    /**
     * Asks before marking messages deleted and returns whether the caller may proceed at once. It
     * returns false while the confirmation dialog is shown. It returns true when read-only mode
     * only shows a warning or when there is nothing to wipe. A null tag means all messages and
     * "trash" means trash only.
     */
    boolean wipeMessages(final String tag, final WipeMessagesCallback callback) {
        boolean ret = true;

        if (VVMApplication.readOnlyMode()) {
            new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_warn_read_only_title).setMessage(R.string.action_warn_read_only_msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
            final Cursor listMessagesIds = MessageDataProvider.getInstance(mContext).getAllMessageIds(mContext, tag);
            // A null cursor is treated like a non-empty one, so the dialog is still shown.
            if (listMessagesIds == null || listMessagesIds.getCount() != 0) {

                final int messageBodyRes = "trash".equals(tag) ? R.string.preferences_wipe_trash_confirm_dialog_body
                        : R.string.preferences_wipe_confirm_dialog_body;
                mWipeDialog = new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.preferences_wipe_confirm_dialog_title).setMessage(messageBodyRes)
                        .setPositiveButton(R.string.preferences_wipe_confirm_dialog_yes_btn, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                NewMessageNotification.cancelNotification();

                                // Rows are not removed here. Their SYNC column is set to DELETED
                                // for the matching tag, and count is the number of rows updated.
                                ContentValues values = new ContentValues();
                                values.put("SYNC", com.dormeren.vvmclient.android.storage.Message.SyncState.DELETED.value());
                                final int count = MessageDataProvider.getInstance(mContext).updateMessages(mContext, values, tag);

                                // The toast needs at least one updated row, but the callback below
                                // runs even when count is 0.
                                if (count > 0) {
                                    ToastManager.getInstance().shortToast(getActivity(), R.string.settings_toast_messages_deleted);
                                }
                                if (callback != null) {
                                    callback.onMessagesWiped();
                                }
                            }

                            ;
                        }).setNegativeButton(R.string.preferences_wipe_confirm_dialog_no_btn, null).show();
                ret = false;
            } else {
                listMessagesIds.close();
            }
        }

        return ret;
    }

    /**
     * System.gc only requests a collection; the VM may ignore it.
     */
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * A Handler built without a Looper delivers messages on the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the service-connected message is handled; all other messages are ignored.
            if (msg.what == BaseConstant.SERVICE_STATUS_CONNECTED) {
                IMainService iService = VVMApplication.getIService();
                activateService(iService);
            }
        }
    };

    /**
     * Asks the bound service to switch activation, activating when the local status is PROVISIONED
     * and deactivating otherwise, then toasts the request; a null service does nothing. The
     * ongoing-change flag is written after the try, so it is set even when the remote call throws.
     * RemoteException is logged only in debug builds.
     */
    private void activateService(final IMainService iService) {
        if (iService != null) {
            final SubscribingStatus.ProvisioningStatus status = SubscribingStatus.get().getCurrentLocalStatus();
            final boolean activate = (SubscribingStatus.ProvisioningStatus.PROVISIONED == status);
            try {
                iService.changeActivationStatus(null, activate);
                ToastManager.getInstance().shortToast(mContext,
                        activate ? R.string.settings_toast_activation_request_sent : R.string.settings_toast_desactivation_request_sent);
            } catch (RemoteException e) {
                if (Application.DEBUG) {
                    Log.d("Settings|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "Service::changeActivationStatus - remote exception:\n" + e.getMessage());
                }
            }

            VVMPreferences.getInstance(VVMApplication.getContext()).put("preference_key_ongoing_activation_change", true);


        }
    }

}
