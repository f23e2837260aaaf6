package com.dormeren.vvmclient.android.ui.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/**
 * Support fragment showing a preference screen in the list of R.layout.preference_list. The
 * preferences are kept in VVMPreferences' file, where the application reads them.
 */
public class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;

    private PreferenceScreen mPreferenceScreen;

    private ListView mList;

    /**
     * A click on an enabled preference goes to onPreferenceTreeClick first; when that does not
     * handle it, the preference does its own click (toggle, dialog, intent).
     */
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Object item = parent.getItemAtPosition(position);
            if (item instanceof Preference && ((Preference) item).isEnabled()
                    && !onPreferenceTreeClick(mPreferenceScreen, (Preference) item)) {
                mPreferenceScreen.onItemClick(parent, view, position, id);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        mPreferenceManager.setSharedPreferencesName(VVMPreferences.PREFERENCES_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.preference_list, container, false);
        mList = (ListView) view.findViewById(android.R.id.list);
        bindPreferences();
        return view;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    /**
     * Inflates the given XML resource and adds its preferences to the screen.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, mPreferenceScreen);
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /**
     * Called when a preference of the screen is clicked.
     * 
     * @return true if the click was handled, false to let the preference do its own click
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    private void bindPreferences() {
        if (mList != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
            mList.setOnItemClickListener(mItemClickListener);
        }
    }
}
