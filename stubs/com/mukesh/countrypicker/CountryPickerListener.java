// Stand-in for the country picker library's listener (com.mukesh.countrypicker), which can't be had here.
package com.mukesh.countrypicker;

/**
 * Told of the country chosen in a CountryPicker.
 */
public interface CountryPickerListener {

    /**
     * @param flagDrawableResID the country's flag; 0, as this picker shows no flags
     */
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
