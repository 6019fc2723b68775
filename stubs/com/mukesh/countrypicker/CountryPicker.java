// Stand-in for the country picker library's dialog (com.mukesh.countrypicker), which can't be had here.
package com.mukesh.countrypicker;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * Dialog listing every country with its dialling code; a tap tells the listener.
 */
public class CountryPicker extends DialogFragment {

    private static final String TITLE = "title";
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        picker.setArguments(bundle);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Country> countries = Country.getAllCountries();
        ListView listView = new ListView(requireContext());
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, countries));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Country country = countries.get(position);
            if (listener != null) {
                // Always passes 0 for the flag, and the dialog has no search box, unlike the
                // library's picker, which shows flags and filters by typed text.
                listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), 0);
            }
        });
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(TITLE))
                .setView(listView)
                .create();
    }
}
