package com.dormeren.vvmclient.android.tools;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonenumber;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;

import java.util.Locale;

/**
 * Offers multiple helpers for phone number format, validity and displaying purpose.
 * <p>It is just a static wrapper for {@link com.google.i18n.phonenumbers.PhoneNumberUtil} Class</p>
 */
public final class PhoneNumberUtil {

    private static final String TAG = Logger.getTagForClass(PhoneNumberUtil.class);

    /**
     * Default ISO 3166-1 country code for handling missing ISO 3166-1 country code context cases.
     * Will be used for numbers added manually, from settings or received.
     * Value retrieved from the SIM Card Country code.
     */
    private static String REGION_ISO_CODE = "";
    /**
     * Country calling code of the SIM card region.
     */
    private static int REGION_INT_CODE = 0;
    /**
     * The MSISDN retrieved from the Sim Card
     */
    private static String SIM_MSISDN = "";

    static {

        // Get region info
        TelephonyManager telephonyManager = (TelephonyManager) VVMApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-cased with Locale.US so the result does not depend on the device locale;
        // libphonenumber region codes are upper case, e.g. "fr" becomes "FR".
        REGION_ISO_CODE = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
        // libphonenumber returns 0 for a region it does not know, including an empty one when no
        // SIM country is available.
        REGION_INT_CODE = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getCountryCodeForRegion(REGION_ISO_CODE);

        String msisdn = telephonyManager.getLine1Number();
        // REGION_ISO_CODE must already be set here, because the validity check parses with it and
        // reads a number without "+" as a number of the SIM region. Null or empty values leave
        // SIM_MSISDN empty.
        if (msisdn != null && isValidPhoneNumber(msisdn)) {
            SIM_MSISDN = PhoneNumberUtil.formatPhoneNumber(msisdn, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);

            Logger.d(
                    TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "VVMC2.1|getLine1Number : phone number value OK ('" + msisdn + "')");
        } else {
            Logger.d(
                    TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "VVMC2.1|getLine1Number : invalid phone number value ('" + msisdn + "')");
        }

    }

    /**
     * Called on application start so that the region info is loaded.
     */
    public static void setup() {
    }

    /**
     * @return the SIM card MSISDN in E164 format, or an empty string if not available
     */
    public static String getSimMsisdn() {
        return SIM_MSISDN;
    }

    /**
     * Validates a phone number.
     *
     * @param phoneNumber The number to be verified.
     * @return Whether the number is valid or not.
     */
    public static boolean isValidPhoneNumber(final String phoneNumber) {
        boolean isValid = false;

        // Null or empty input is reported invalid without parsing.
        if (!TextUtils.isEmpty(phoneNumber)) {
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber aNumber = PhoneNumberUtil.getPhoneNumber(phoneNumber);

            // Null when parsing failed, which also counts as invalid.
            if (aNumber != null) {
                isValid = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().isValidNumber(aNumber);
            }
        }

        return isValid;
    }

    /**
     * Computes a format for storage in database as "E164" : "+33634567890".
     *
     * @param phoneNumber The number to be formatted.
     * @return The formatted number
     */
    public static String getFormatedPhoneNumberWithPrefix(final String phoneNumber) {
        return formatPhoneNumber(phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Computes a format as "E164 without prefix" : "634567890".
     * The country calling code is only removed for numbers of the SIM card region.
     *
     * @param phoneNumber The number to be formatted.
     * @return The formatted number
     */
    public static String getFormatedPhoneNumberWithoutPrefix(final String phoneNumber) {
        // Example with SIM region FR (code 33): "0634567890" gives "+33634567890", then
        // "33634567890", then "634567890". Invalid input comes back as given, and empty input
        // comes back as null.
        String number = getFormatedPhoneNumberWithPrefix(phoneNumber);
        final String prefix = String.valueOf(REGION_INT_CODE);
        // Only a number with its "+" leads with a country calling code: the digits of an
        // unformatted number, or a region code of 0, strip nothing.
        if (number != null && number.startsWith("+" + prefix)){
            number = number.substring(prefix.length() + 1);
        }
        if (number != null && number.startsWith("+")) {
            number = number.substring(1);
        }
        return number;
    }

    /**
     * Computes a format for display only. Numbers may be different as {@link
     * #getFormatedPhoneNumberWithPrefix(String)} behaviors.
     * <ul>
     * <li>All numbers will be displayed with international format "+44 20 7031 3000" when the
     * international format resource is set.</li>
     * <li>Otherwise, numbers from user country will be displayed with national format : "06 34 56 78 90".</li>
     * <li>Otherwise, numbers not from user country will be displayed with international format "+44 20 7031 3000".</li>
     * </ul>
     *
     * @param phoneNumber The number to be formatted.
     * @return The formatted number
     */
    public static String getDisplayFormatedPhoneNumber(final String phoneNumber, final Context context) {

        // Retrieve the number formatted normally
        String number = getFormatedPhoneNumberWithPrefix(phoneNumber);

        // For example "+33" when the SIM region is FR.
        String countryPrefix = "+" + String.valueOf(REGION_INT_CODE);


        // If the number is from the international format
        if (context.getResources().getString(R.string.format_number_international).equals("true")) {
            number = formatPhoneNumber(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } else { // If the number is from the national format
            // Only a valid number has an E164 form starting with "+". Input that failed validation
            // is still the raw string here and is passed through unchanged.
            if (number != null && number.startsWith(countryPrefix)){
                number = formatPhoneNumber(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } else {
                number = formatPhoneNumber(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        }

        return number;
    }

    /**
     * Calls Libphonenumber library to parse user number.
     *
     * @param phoneNumber The number to be parsed.
     * @return Returns the {@link Phonenumber.PhoneNumber} corresponding to <code>phoneNumber</code>.
     */
    private static com.google.i18n.phonenumbers.Phonenumber.PhoneNumber getPhoneNumber(final String phoneNumber) {
        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber libPhoneNumber = null;

        try {
            // A number given without "+" is read as a number of the SIM region. Parse errors are
            // swallowed and reported as null.
            libPhoneNumber = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().parse(phoneNumber, REGION_ISO_CODE);
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            // do nothing
        }

        return libPhoneNumber;
    }

    /**
     * Formats a <code>phoneNumber</code> to the requested <code>phoneNumberFormat</code>
     *
     * @param phoneNumber       The number to be formatted.
     * @param phoneNumberFormat The format wanted.
     * @return The formatted number, the given number if it is not valid, or null if it is empty
     */
    private static String formatPhoneNumber(final String phoneNumber,
                                            final com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat phoneNumberFormat) {
        // Invalid input is returned as given, so callers may get an unformatted string back.
        String formattedPhoneNumber = phoneNumber;
        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber aNumber;

        // Validation parses once, and formatting parses again with the same region.
        if (StringUtil.isEmpty(phoneNumber)) {
            formattedPhoneNumber = null;
        } else if (isValidPhoneNumber(phoneNumber)) {
            aNumber = PhoneNumberUtil.getPhoneNumber(phoneNumber);

            if (aNumber != null) {
                formattedPhoneNumber = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().format(aNumber, phoneNumberFormat);
            }
        }

        return formattedPhoneNumber;
    }

}
