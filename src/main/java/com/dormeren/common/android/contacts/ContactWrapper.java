package com.dormeren.common.android.contacts;

import android.content.Context;
import android.graphics.Bitmap;

import com.gci.android.visualvm.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.ArrayList;

/**
 * This class is the holder of the contact result given back by the contact API
 */
public class ContactWrapper {
    private static final String TAG = Logger.getTagForClass(ContactWrapper.class);

    /**
     * isUnmatched compares against this value, so a real contact must never be given this ID.
     */
    public static final long UNMATCHED_CONTACT_ID = -1;

    private String label;
    private Bitmap image;
    private String lookupId;
    private String displayName;
    private String callNumber;
    private ArrayList<String> email;
    private long id;

    /**
     * Returns a contact wrapper by creating a new one, tags it as unmatched and fills it with the specified phone
     * number
     * 
     * @param phoneNumber
     * @return a wrapped unmatched contact associated with the specified phone number
     */
    public static ContactWrapper getUnmatchedContact(String phoneNumber) {
        ContactWrapper cw = new ContactWrapper();
        Context ctx = VVMApplication.getContext();
        // phoneNumber must not be null here. A number equal to the operator's anonymous-sender
        // text, ignoring case, is shown with the localized anonymous name instead of the raw
        // number.
        if (phoneNumber.equalsIgnoreCase(ctx.getString(R.string.operator_anonymous_sender))) {
            cw.displayName = ctx.getString(R.string.anonymous_name);
        } else {
            cw.displayName = phoneNumber;
        }
        cw.id = UNMATCHED_CONTACT_ID; // = we have no contact associated
        cw.lookupId = null;
        // The label is empty rather than null, so callers reading it get text while the phone,
        // lookup ID, image and mail list stay null.
        cw.label = "";
        cw.image = null;
        cw.callNumber = null;
        cw.email = null;
        return cw;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * @return the number type
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return Lookup ID in the database
     */
    public String getLookupId() {
        return lookupId;
    }

    public void setLookupId(String lookupId) {
        this.lookupId = lookupId;
    }

    /**
     * The type name is stored as the label that getLabel returns.
     */
    public void setType(String type) {
        this.label = type;
    }

    /**
     * @return the ID given by the contact provider
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getPhone() {
        return callNumber;
    }

    public void setPhone(String number) {
        this.callNumber = number;
    }

    /**
     * This returns the held list itself, or null until setMail or addMail has run.
     */
    public ArrayList<String> getMail() {
        return email;
    }

    /**
     * The given list is kept as is, so later addMail calls append to the caller's list.
     */
    public void setMail(ArrayList<String> mail) {
        email = mail;
    }

    /**
     * The list is created on the first address; duplicates are kept.
     */
    public void addMail(String aEmail) {
        if (email == null) {
            email = new ArrayList<String>();
        }
        email.add(aEmail);
    }

    public boolean isUnmatched() {
        return (UNMATCHED_CONTACT_ID == id);
    }

    @Override
    public String toString() {
        return getDisplayName() + "(" + getId() + ") : " + getMail() + " " + getPhone() + " " + getLabel();
    }
}
