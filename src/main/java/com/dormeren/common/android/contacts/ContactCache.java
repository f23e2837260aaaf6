package com.dormeren.common.android.contacts;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.HashMap;

/**
 * This class is a contact cache used to ease contact retrieval
 */
public final class ContactCache {
    private final static String TAG = Logger
            .getTagForClass(ContactCache.class);

    // our singleton
    private static ContactCache mCache;
    /**
     * Creating this instance runs the ModernContactAPI constructor, which fills the shared photo
     * decode options that the static getContact reads.
     */
    private static ModernContactAPI mContactApi = new ModernContactAPI();

    // we store telephone number to contact correspondence here
    private final HashMap<String, ContactWrapper> ContactMap = new HashMap<String, ContactWrapper>();

    // private constructor for singleton
    private ContactCache() {
    }

    /**
     * Returns (and create if needed) the single instance of {@link ContactCache}
     * 
     * @return contact cache instance
     */
    public static synchronized ContactCache getInstance() {
        if (mCache == null)
            mCache = new ContactCache();
        return mCache;
    }

    /**
     * Wipe the cache
     */
    public synchronized void wipe() {
        ContactMap.clear();
    }

    /**
     * Returns the contact associated with the specified number, this method prefers to return cached data rather
     * than up-to-date ones.
     * 
     * @param strCallNumber
     *            the caller number
     * @return its contact, if any in an encapsulated form
     */
    public synchronized ContactWrapper getContact(String strCallNumber) {
        // Unmatched numbers are cached too, so a number without a contact is looked up only once
        // until wipe or refresh.
        if (ContactMap.containsKey(strCallNumber)) {
            return ContactMap.get(strCallNumber);
        }
        return getUpToDateContact(strCallNumber);
    }

    /**
     * Returns the contact associated with the specified number, this method will query database to ensure returned
     * {@link ContactWrapper} is up-to-date, then it will add the retrieved data into the cache
     * 
     * @param strCallNumber
     * @return the contact up to date
     */
    public synchronized ContactWrapper getUpToDateContact(String strCallNumber) {
        // The lookup result is stored even when it is an unmatched wrapper, replacing any earlier
        // entry for the number.
        ContactWrapper contact = ModernContactAPI.getContact(VVMApplication.getContext(), strCallNumber);
        ContactMap.put(strCallNumber, contact);
        return contact;
    }

    /**
     * Refreshes cache for the specified phone number, the refresh call is not asynchronous and is made on the current
     * thread
     * 
     * @param strCallNumber
     *            the phone number to refresh the cache for
     */
    public synchronized void refreshContact(String strCallNumber) {
        // This does the same lookup and store as getUpToDateContact, but without returning the
        // result.
        ContactMap.put(strCallNumber, ModernContactAPI.getContact(VVMApplication.getContext(), strCallNumber));
    }

}
