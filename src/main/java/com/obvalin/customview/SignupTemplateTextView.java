/*
 * Renders one typed sign-up field as an EditText whose keyboard, focus and tap handling follow the
 * field's data type, and copies every edit, trimmed, into the field's fleet data. Text-like types
 * are typed directly. Barcode and date types are not focusable; a tap opens a scanner prompt or
 * pickers instead. Whatever a scan or picker produces is written into the EditText, so the same
 * text watcher stores it. addBarcode and addBarcodeManually are how a scan result, or a switch to
 * typing, reaches the box.
 */
package com.obvalin.customview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.obvalin.R;
import com.obvalin.model.CustomField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A typed field of the sign-up template: text, e-mail, URL, number or phone is typed in; a
 * barcode is scanned (or typed in after choosing so); dates and date-times are picked, within the
 * bounds their type sets (today, future, past).
 */
public class SignupTemplateTextView extends SignupTemplateField implements TextWatcher {

    /**
     * Created by render; the other methods use it, so render must run first.
     */
    private EditText etValue;

    public SignupTemplateTextView(Context context) {
        super(context);
    }

    public View render(CustomField customField) {
        bind(customField);
        etValue = new EditText(activity);
        // Set before the watcher is attached, so showing the template's value does not write it
        // into the agent's fleet data.
        etValue.setText(value());
        String type = customField.getData_type();
        switch (type) {
            case "Email":
                etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "URL":
                etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case "Number":
                // Allows decimals and a sign, for example -12.5.
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case "Telephone":
                etValue.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "Barcode":
                // Not focusable, so a tap opens the scanner prompt instead of the keyboard;
                // addBarcodeManually turns typing back on.
                etValue.setFocusable(false);
                etValue.setHint(R.string.tap_to_scan_text);
                etValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records this field and the request code on the activity before the
                        // prompt opens.
                        activity.setCustomFieldPosition(SignupTemplateTextView.this.customField);
                        activity.setBarcodeRequestCode(525);
                        activity.scanBarcodePopup(activity.getString(R.string.scan_barcode_text));
                    }
                });
                break;
            // Plain text keeps the default input type.
            case "Text":
                break;
            // Every other type is treated as a date type and opens the date picker on tap.
            default:
                etValue.setFocusable(false);
                etValue.setHint(R.string.tap_to_choose_text);
                etValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickDate(type);
                    }
                });
        }
        // Read-only fields are disabled after the type setup, which also stops the tap handlers.
        etValue.setEnabled(!customField.isReadOnly());
        etValue.addTextChangedListener(this);
        llFieldValue.addView(etValue);
        return view;
    }

    /**
     * Shows a scanned barcode as the value.
     */
    public void addBarcode(String value) {
        // Setting the text triggers afterTextChanged, which stores the scanned value.
        etValue.setText(value);
    }

    /**
     * Lets the barcode be typed in.
     */
    public void addBarcodeManually() {
        // Focusable in touch mode lets a tap open the keyboard again.
        etValue.setFocusableInTouchMode(true);
        etValue.requestFocus();
    }

    /**
     * Picks a date ("yyyy-MM-dd"), and for the date-time types then a time ("yyyy-MM-dd HH:mm").
     */
    private void pickDate(final String type) {
        // Starts at the current moment. The picked day replaces only year, month and day, so a
        // plain date keeps the current time, which the date-only pattern does not show.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                calendar.set(year, month, day);
                // Both spellings of the date-time prefix lead on to the time picker; other types
                // stop at the date.
                if (type.startsWith("Date-Time") || type.startsWith("Datetime")) {
                    // The time picker opens at the current hour and minute and shows a 12-hour
                    // clock.
                    new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            show(calendar, "yyyy-MM-dd HH:mm");
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                } else {
                    show(calendar, "yyyy-MM-dd");
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        long now = System.currentTimeMillis();
        // Types ending in Future get a lower bound and types ending in Past an upper bound.
        // Date-Today gets both, leaving only today to choose.
        if (type.endsWith("Future") || type.equals("Date-Today")) {
            dialog.getDatePicker().setMinDate(now - 1000);
        }
        if (type.endsWith("Past") || type.equals("Date-Today")) {
            dialog.getDatePicker().setMaxDate(now);
        }
        dialog.show();
    }

    private void show(Calendar calendar, String pattern) {
        // Locale.US keeps the digits fixed whatever the device locale; the watcher then stores the
        // new text.
        etValue.setText(new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime()));
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Runs on every change, typed or set by code, so the fleet data always holds the trimmed
        // current text; clearing the box stores "".
        customField.setFleet_data(text.toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
