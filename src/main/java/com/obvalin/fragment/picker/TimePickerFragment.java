/*
 * A DialogFragment that creates the platform TimePickerDialog from an hour, a minute and a
 * listener. The hour and minute default to the time at which the fragment was constructed, and the
 * setters override them before the dialog is shown.
 */
package com.obvalin.fragment.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker dialog, preset to a time (now unless set), in the device's 12 or 24 hour form.
 */
public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener listener;
    /**
     * The hour is on the 24-hour scale (0–23), whatever display format is used.
     */
    private int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    private int minute = Calendar.getInstance().get(Calendar.MINUTE);

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The device setting chooses only how the time is displayed; the listener still receives a
        // 24-hour hour value.
        return new TimePickerDialog(requireActivity(), listener, hour, minute,
                DateFormat.is24HourFormat(requireActivity()));
    }
}
