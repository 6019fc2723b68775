// Stand-in for the country picker library's Country (com.mukesh.countrypicker), which can't be had here.
package com.mukesh.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A country with its ISO code and its international dialling code, such as "+44".
 */
public class Country implements Comparable<Country> {

    private final String code;
    private final String name;
    private final String dialCode;

    private Country(String code) {
        this.code = code;
        this.name = new Locale("", code).getDisplayCountry();
        this.dialCode = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(code);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    /**
     * Every country that has a dialling code, sorted by name.
     */
    public static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            if (PhoneNumberUtil.getInstance().getCountryCodeForRegion(code) != 0) {
                countries.add(new Country(code));
            }
        }
        Collections.sort(countries);
        return countries;
    }

    /**
     * The country of the SIM card; null without a SIM or for an unknown country.
     */
    public static Country getCountryFromSIM(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager == null ? null : manager.getSimCountryIso();
        if (iso == null || iso.isEmpty()
                || PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.ROOT)) == 0) {
            return null;
        }
        return new Country(iso.toUpperCase(Locale.ROOT));
    }

    @Override
    public int compareTo(Country other) {
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public String toString() {
        return name + " (" + dialCode + ")";
    }
}
