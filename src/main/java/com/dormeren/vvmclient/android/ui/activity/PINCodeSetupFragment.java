/*
 * Lets the user set the voicemail PIN either inside the new-user wizard or from settings,
 * depending on a boolean fragment argument. The view is built and the mode read in onCreateView,
 * then onResume applies the configured minimum and maximum PIN lengths, shows the last-set date
 * and decides whether the current PIN is required. Tapping the save button runs checkPINCode and,
 * if it passes, commitPINCode, which either calls the bound service at once or starts it and lets
 * mHandler commit when it connects. commitToServer sends the update and either waits for mCallBack
 * behind a progress dialog or moves on at once.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.common.android.ui.toolkit.wizard.WizardPage;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.constant.BaseConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/***
 * 
 * Class used to manage PINCODE Fragment and provide Setup PIN code from either
 * NUT or Settings
 * 
 */
public class PINCodeSetupFragment extends Fragment {

  /**
   * Every log call appends a number taken from the current thread's stack trace to this tag.
   */
  private String TAG = Logger.getTagForClass(PINCodeSetupFragment.class);

  private RelativeLayout mTitleLayout;
  private TextView mTitleView;
  private TextView mLastModifiedView;
  private LinearLayout mLastModifiedLayout;
  private EditText mCurrentPINText;
  private EditText mNewPINText;
  private EditText mRepeatPINText;
  private Button mSaveButton;
  private Button mOptionsBtn;
  private TextView mPincodeKeepFieldBlank;

  /**
   * Kept for runOnUiThread in the callback and, in wizard mode, cast to NutActivityManager to
   * acknowledge the page.
   */
  private Activity mCurrentActivity;
  /**
   * Application context from VVMApplication, used for all toasts and string lookups.
   */
  private Context mContext;
  
  /**
   * Only created when commitToServer waits for the server result; dismissed by mCallBack.
   */
  private ProgressDialog mWaitForCommitPinCode;
  
  /**
   * Argument key whose boolean value selects wizard mode when true.
   */
  public static final String EXTRA_WIZARD_MODE = WizardPage.class.getName()
      .concat(".extras.wizard_mode");

  /**
   * Stays false when the fragment has no arguments, which means settings mode.
   */
  private boolean mInNUT = false;
  
  /**
   * Filled in onResume from tui_pwd_min_length; with the initial 0, no non-empty PIN fails the
   * length check.
   */
  private int mCodeMinLength = 0;

  // Flag to check if current PIN code field is empty or not
  private boolean mCheckEmptyCurrent = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View viewPinCode = inflater.inflate(R.layout.pincode_fragment, container,
        false);

    mContext = VVMApplication.getContext();
    mCurrentActivity = getActivity();
    if (getArguments() != null) {
      mInNUT = getArguments().getBoolean(EXTRA_WIZARD_MODE);
    }
    if (mInNUT) {
      Logger.i(TAG + "|"
          + Thread.currentThread().getStackTrace()[2].getLineNumber(),
          "PIN_CODE|Pin Code View will be created from NUT...");
    } else {
      Logger.i(TAG + "|"
          + Thread.currentThread().getStackTrace()[2].getLineNumber(),
          "PIN_CODE|Pin Code View will be created from Settings...");
    }
    if (getArguments() != null) {
      mInNUT = getArguments().getBoolean(EXTRA_WIZARD_MODE);
    }
    // When the status shows NEW from subscribing status should not launch this
    // view and leave with Toast information
    if (!mInNUT) {
      // In settings mode a user still in NEW status gets a toast and the activity is finished, but
      // this method does not return early, so the view is still built and returned.
      if (SubscribingStatus.ProvisioningStatus.NEW == SubscribingStatus.get()
          .getCurrentLocalStatus()) {
        Logger.i(TAG + "|"
            + Thread.currentThread().getStackTrace()[2].getLineNumber(),
            "PIN_CODE|Pin Code View will not be lauched if Status User is New");
        Toast.makeText(mContext,
            mContext.getString(R.string.pincode_nut_not_done_toast),
            Toast.LENGTH_LONG).show();
        getActivity().finish();
      }
    }

    mTitleLayout = (RelativeLayout) viewPinCode
        .findViewById(R.id.pincode_title);
    mTitleView = (TextView) viewPinCode.findViewById(R.id.title_text);
    mLastModifiedView = (TextView) viewPinCode
        .findViewById(R.id.pincode_last_modified);
    mLastModifiedLayout = (LinearLayout) viewPinCode
        .findViewById(R.id.pincode_last_modified_bg);
    mSaveButton = (Button) viewPinCode.findViewById(R.id.pincode_ok_btn);
    mCurrentPINText = (EditText) viewPinCode
        .findViewById(R.id.pincode_current_pin);
    mNewPINText = (EditText) viewPinCode.findViewById(R.id.pincode_new_pin);
    mRepeatPINText = (EditText) viewPinCode
        .findViewById(R.id.pincode_repeat_pin);
    mSaveButton.setOnClickListener(mSaveClickListener);

    // In wizard mode the save button is hidden, so the click listener cannot trigger a commit
    // there.
    mSaveButton.setVisibility(mInNUT ? View.GONE : View.VISIBLE);

    mOptionsBtn = (Button) viewPinCode.findViewById(R.id.vvm_title_menu_button);
    mOptionsBtn.setVisibility(View.GONE);
        
    // Initialize the TextView with the parameter used to grey out or not the
    // field
    mPincodeKeepFieldBlank = (TextView) viewPinCode
        .findViewById(R.id.pincode_keep_field_blank);
    return viewPinCode;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mInNUT) {
      // The wizard supplies its own title, so this fragment's title bar is hidden.
      mTitleLayout.setVisibility(View.GONE);
    }
    if (null != mTitleView) {
      mTitleView.setText(R.string.pincode_title);
    }

    // Initialize the variable used for the PIN code min length
    mCodeMinLength = (VVMApplication.getServiceConfiguration()
        .getIntParameter("tui_pwd_min_length"));
    
    Logger.d(TAG + "|"
        + Thread.currentThread().getStackTrace()[2].getLineNumber(),
        "PIN_CODE|Min Pin Code  Length :" + mCodeMinLength);
    // The same maximum length is read again below to build the input filter.
    Logger.d(TAG + "|"
        + Thread.currentThread().getStackTrace()[2].getLineNumber(),
        "PIN_CODE|Max Pin Code Length :" + (VVMApplication.getServiceConfiguration()
            .getIntParameter("tui_pwd_max_length")));

    long lastSet = VVMApplication.getConfiguration().getPinCodeLastSetDate();
    if ((null != mTitleView) && !mInNUT) {
      // A stored date of 0 means no PIN date was recorded, so the last-modified line is hidden;
      // any other value is formatted as milliseconds since the epoch.
      if (0 == lastSet) {
        mLastModifiedLayout.setVisibility(View.GONE);
      } else {
        mLastModifiedLayout.setVisibility(View.VISIBLE);
        // SimpleDateFormat with no pattern uses the default locale's short date and time style.
        mLastModifiedView.setText(getString(R.string.pincode_title_last_set,
            new SimpleDateFormat().format(new Date(lastSet))));
      }
    }
    
    // Limit the PIN code fields to the PIN code max length
        
    InputFilter[] InputFilters = new InputFilter[1];
    // The length filter silently drops typed characters beyond the maximum, for example a seventh
    // digit when the maximum is 6; one filter array is shared by all three fields.
    InputFilters[0]= new InputFilter.LengthFilter((VVMApplication.getServiceConfiguration()
        .getIntParameter("tui_pwd_max_length")));
    
    mCurrentPINText.setFilters(InputFilters);
    mNewPINText.setFilters(InputFilters);
    mRepeatPINText.setFilters(InputFilters);

    // When the user subscribing status is READY, hide the "keep field blank"
    // hint and require the current PIN code.
    if (SubscribingStatus.ProvisioningStatus.READY == SubscribingStatus.get()
        .getCurrentLocalStatus()) {
      // Once set, mCheckEmptyCurrent stays true for this fragment instance, because nothing here
      // clears it.
      mPincodeKeepFieldBlank.setVisibility(View.INVISIBLE);
      mCheckEmptyCurrent = true;
      
    }
    
    VVMApplication.setSpeakerphone(mCurrentActivity);
    
  }

  /**
   * The checks run in a fixed order and the first failure shows its toast and yields false:
   * missing required current PIN, empty new or repeated PIN, too short, mismatch, same as current,
   * then the operator's same-digit and consecutive-digit rules. For example, with a minimum of 4,
   * new "123" and repeat "123" stop at the too-short check.
   */
  public boolean checkPINCode() {

    String newPIN = mNewPINText.getText().toString();
    String repeatPIN = mRepeatPINText.getText().toString();
    String currentPIN = mCurrentPINText.getText().toString();
    int currentPINLength = StringUtil.getStringLength(currentPIN);
    boolean result = false;
    Logger.d(TAG + "|"
        + Thread.currentThread().getStackTrace()[2].getLineNumber(),
        "PIN_CODE|Checking new Pin code against current Pin Code");
    
    // check before the current PIN code
    if (mCheckEmptyCurrent && (currentPINLength == 0)) {
      
      Toast.makeText(mContext, mContext.getString(R.string.pincode_empty_toast),
          Toast.LENGTH_LONG).show();
    } else {
      if ((StringUtil.getStringLength(newPIN) == 0)
          || (StringUtil.getStringLength(repeatPIN) == 0)) {
        Toast.makeText(mContext, mContext.getString(R.string.pincode_empty_toast),
            Toast.LENGTH_LONG).show();
      } else {
        // The current PIN is length-checked only when something was typed, so an empty current PIN
        // passes here when it is not required.
        if (mCodeMinLength > newPIN.length()
            || mCodeMinLength > repeatPIN.length()
            || (currentPINLength != 0
                && mCodeMinLength > currentPINLength)) {
          Toast.makeText(mContext,
              mContext.getString(R.string.pincode_tooshort_toast),
              Toast.LENGTH_LONG).show();
        } else if (!newPIN.equals(repeatPIN)) {
          Toast.makeText(mContext,
              mContext.getString(R.string.pincode_mismatch_toast),
              Toast.LENGTH_LONG).show();
        } else if (newPIN.equals(currentPIN)) {
          
          Toast.makeText(mContext,
              mContext.getString(R.string.pincode_same_with_current_toast),
              Toast.LENGTH_LONG).show();
        }
        // Verify if the new PIN code is made of the same digit
        else if (getResources().getBoolean(R.attr.operator_pincode_forbid_same_digits) && (StringUtil.sameChars(newPIN))) {
          Toast.makeText(mContext, mContext.getString(R.string.pincode_same_digits_toast),
              Toast.LENGTH_LONG).show();
        } 
        // Verify if the new PIN code is in an arithmetic incrementing or not
        else if (getResources().getBoolean(R.attr.operator_pincode_forbid_consecutive_digits) && (StringUtil.consecutiveChars(newPIN))) {
          Toast.makeText(mContext, mContext.getString(R.string.pincode_consecutive_digits_toast),
              Toast.LENGTH_LONG).show();
        } else {
          // Only reached when every earlier check passed.
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * If the service is not bound yet, it is started with mHandler, which performs the commit once
   * the connected message arrives.
   */
  public void commitPINCode() {
    IMainService iService = VVMApplication.getIService();

    if (null != iService) {
      Logger.i(TAG + "|"
          + Thread.currentThread().getStackTrace()[2].getLineNumber(),
          "PIN_CODE|Pin Code : Start Commit the new Pin code");
      commitToServer(iService);
    } else {
      VVMApplication.startService(mHandler);
    }
  }

  /**
   * Behaves like the no-argument version; the page list, index and context are not used.
   */
  public void commitPINCode(ArrayList<WizardPage> listPages,
      int currentPage, Context ctx) {
    IMainService iService = VVMApplication.getIService();

    if (null != iService) {
      commitToServer(iService);
    } else {
      VVMApplication.startService(mHandler);
    }
  }

  private void commitToServer(IMainService iService) {
    try {
      boolean shallWait = false;
      // Waiting for the server only happens in wizard mode and only when the operator resource
      // enables it.
      if (mInNUT && mContext.getResources().getBoolean(R.attr.operator_nut_pinsetup_wait_server_result)) {
        shallWait = true;
      }
      // The callback is passed only when waiting; otherwise null is sent and no result reaches
      // this fragment.
      iService.updatePassword(shallWait ? mCallBack : null,
          mCurrentPINText.getText().toString(), mNewPINText.getText().toString());

      if (shallWait) {
        // The dialog cannot be cancelled, so it stays until mCallBack dismisses it.
        mWaitForCommitPinCode = new ProgressDialog(getActivity());
        mWaitForCommitPinCode.setCancelable(false);
        mWaitForCommitPinCode.setIndeterminate(true);
        mWaitForCommitPinCode.setTitle(getResources().getString(
            R.string.pincode_updating_dialog_title));
        mWaitForCommitPinCode.setMessage(getResources().getString(
            R.string.pincode_updating_dialog_msg));
        mWaitForCommitPinCode.show();
      } else {
        // Without waiting, the flow moves on right away without knowing whether the server
        // accepted the PIN.
        Toast.makeText(mContext, mContext.getString(R.string.pincode_updating_dialog_msg),
            Toast.LENGTH_LONG).show();
        Logger.i(TAG + "|"
                + Thread.currentThread().getStackTrace()[2].getLineNumber(),
            "PIN_CODE|Success Update Pin Code");
        // In the wizard the page is acknowledged; in settings the back action leaves the screen.
        if (mInNUT) {
          ((NutActivityManager)mCurrentActivity).acknowledgeValidate();
        } else {
          getActivity().onBackPressed();
        }
      }
    } catch (RemoteException e) {
      // A failed service call leaves the user on this screen with an error toast.
      Toast.makeText(mContext, mContext.getString(R.string.pincode_error_toast),
          Toast.LENGTH_LONG).show();
      Logger.e(TAG + "|"
          + Thread.currentThread().getStackTrace()[2].getLineNumber(),
          "PIN_CODE|MainService.updatePassword RemoteException: "
              + e.getLocalizedMessage());
    }

  }
  
  /**
   * Receives the server's answer through the service interface; its work is posted to the UI
   * thread before touching dialogs, toasts or fragments.
   */
  private final MainServiceCallback mCallBack = new MainServiceCallback() {

    @Override
    public void updatePasswordResult(final boolean result)
        throws RemoteException {
      mCurrentActivity.runOnUiThread(new Runnable() {
        
        @Override
        public void run() {

          // Guards against a dialog that was never created or has already been closed.
          if ((null != mWaitForCommitPinCode) && (mWaitForCommitPinCode.isShowing())) {
            mWaitForCommitPinCode.dismiss();
          }
          if (result) {
            Toast.makeText(mContext,
                mContext.getString(R.string.pincode_set_toast),
                Toast.LENGTH_LONG).show();
            if (mInNUT) {
              ((NutActivityManager)mCurrentActivity).acknowledgeValidate();
            } else {
              // In settings mode a successful update removes this fragment from its activity.
              getActivity().getSupportFragmentManager().beginTransaction().remove(PINCodeSetupFragment.this).commit();
            }
          } else {
            // On failure the screen stays open so the user can correct the entries and save again.
            Toast.makeText(mContext,
                mContext.getString(R.string.pincode_error_toast),
                Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  };

  // Commits the PIN code once the service has been started
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Only the connected status triggers the commit; any other message is ignored.
      if (msg.what == BaseConstant.SERVICE_STATUS_CONNECTED) {
        IMainService iService = VVMApplication.getIService();
        commitToServer(iService);
      }
    }
  };

  // Listener of the OK button
  private final View.OnClickListener mSaveClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      
      // The commit is sent only when every validation check passes; otherwise the toast from
      // checkPINCode is the only feedback.
      if (checkPINCode()) {
        commitPINCode();
      }
      
    }
  };
  
  public void PINCodeSetup(){}

}
