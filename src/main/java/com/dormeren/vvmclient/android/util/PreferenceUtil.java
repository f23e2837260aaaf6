package com.dormeren.vvmclient.android.util;

import android.preference.Preference;
import android.preference.PreferenceGroup;

/**
 * Helpers for editing a preference screen's tree.
 */
public class PreferenceUtil {

    /**
     * 
     * Seek down the root element of every preference in the given {@link PreferenceGroup}. This
     * method use a Linear Search Algorithm.
     * 
     * @param prefKey The Key of the preference to delete
     * @param root The root {@link Preference} the seek and destroy start point.
     * @return True if the preference was deleted.
     * */
    public static boolean seekAndDestroyPreference(final String prefKey, final PreferenceGroup root) {

        boolean result = false;

        // Extract preference from the root prefernece list.
        final int rootChildSize = root.getPreferenceCount();
        for (int index = 0; index < rootChildSize; index++) {

            // For every preference of the root find if is a group or not.
            final Preference pref = root.getPreference(index);
            if (pref instanceof PreferenceGroup) {

                // If preference is a group. Try to delete the preference in the sub group.
                if (seekAndDestroyPreference(prefKey, (PreferenceGroup) pref)) {
                    result = true;
                    // Stopping right after a removal keeps the loop from reusing rootChildSize,
                    // which is stale once a child is gone.
                    break;
                }

            } else {

                // If preference is not a group. Try to match the key with the delete target.
                if (prefKey.equals(pref.getKey())) {
                    result = root.removePreference(pref);
                    break;
                }

            }

        }

        return result;
    }

}
