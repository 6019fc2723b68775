/*
 * A DialogFragment that builds the platform DatePickerDialog from fields set before it is shown.
 * The setDay, setMonth and setYear methods change a Calendar that starts at the current moment,
 * and the optional setMinDate and setMaxDate bounds are in epoch milliseconds. onCreateDialog
 * reads all of these settings and the listener when the dialog is created.
 */
package com.obvalin.fragment.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog, preset to a day (today unless set; month 0-based) and bounded by optional
 * minimum and maximum dates.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    /**
     * The value -1 means no bound, and any negative value is treated the same way, so an instant
     * before 1970 cannot be used as a bound.
     */
    private long minDate = -1, maxDate = -1;
    private final Calendar calendar = Calendar.getInstance();

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setDay(int day) {
        // The Calendar is lenient and normalises only when it is read in onCreateDialog. So day 31
        // combined with month 1 (February) comes out as a day in March.
        calendar.set(Calendar.DAY_OF_MONTH, day);
    }

    public void setMonth(int month) {
        // The month is 0-based, so 11 means December.
        calendar.set(Calendar.MONTH, month);
    }

    public void setYear(int year) {
        calendar.set(Calendar.YEAR, year);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // A bound is applied only when it is 0 or greater.
        if (minDate >= 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if (maxDate >= 0) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }
        return dialog;
    }
}
