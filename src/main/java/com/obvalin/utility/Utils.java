package com.obvalin.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.snackbar.Snackbar;
import com.obvalin.R;

/**
 * Static helpers for views, input fields, the soft keyboard, snackbars and opening other apps.
 */
public class Utils {

    /**
     * Snackbar type for short notices such as "please wait"; any other type shows for long.
     */
    private static final int TYPE_SHORT = 2;

    private Utils() {
    }

    /**
     * Sets the same click listener on every view given.
     */
    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Sets the same visibility on every view given.
     */
    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int convertDpToPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Parses an integer; null or non-numeric text gives 0.
     */
    public static int toInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the value, or "" when it is null.
     */
    public static String assign(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the value, or the fallback when the value is null or empty. Never returns null.
     */
    public static String assign(String value, String fallback) {
        if (value == null || value.isEmpty()) {
            return assign(fallback);
        }
        return value;
    }

    /**
     * Returns the value, or the fallback when the value is null or equals the invalid value.
     * Never returns null.
     */
    public static String assign(String value, String invalid, String fallback) {
        if (value == null || value.equals(invalid)) {
            return assign(fallback);
        }
        return value;
    }

    /**
     * Returns the text of the view, untrimmed.
     */
    public static String get(TextView textView) {
        return textView.getText().toString();
    }

    /**
     * Returns true when any field is empty (blank counts as empty); the first empty field gets
     * a "required" error and the focus.
     */
    public static boolean areEmpty(EditText... fields) {
        for (EditText field : fields) {
            if (isEmpty(field, field.getContext().getString(R.string.required))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the field is empty (blank counts as empty) and then shows the message on
     * it.
     */
    public static boolean isEmpty(EditText field, String errorMessage) {
        if (get(field).trim().isEmpty()) {
            setErrorOn(field, errorMessage);
            return true;
        }
        return false;
    }

    /**
     * Moves the focus to the field and shows the error on it.
     */
    public static void setErrorOn(TextView field, String message) {
        field.requestFocus();
        field.setError(message);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isUrlValid(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * A phone number matches the phone pattern and holds 7 to 15 digits.
     */
    public static boolean isValidPhoneNumber(String phone) {
        if (phone == null || !Patterns.PHONE.matcher(phone).matches()) {
            return false;
        }
        int digits = phone.replaceAll("\\D", "").length();
        return digits >= 7 && digits <= 15;
    }

    /**
     * Splits the text at the first occurrence of the character only: one part when it does not
     * occur, else the text before it and the text after it.
     */
    public static String[] splitViaFirstCharacter(String text, char character) {
        int index = text.indexOf(character);
        if (index < 0) {
            return new String[]{text};
        }
        return new String[]{text.substring(0, index), text.substring(index + 1)};
    }

    /**
     * Hides the soft keyboard from the focused view of the activity, or its window.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftKeyboard(activity, view);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the soft keyboard for the focused view, and keeps it shown for a field focused later.
     */
    public static void showSoftKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            showSoftKeyboard(activity, view);
        }
    }

    /**
     * Focuses the view and shows the soft keyboard for it.
     */
    public static void showSoftKeyboard(Activity activity, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows a snackbar on the activity's content view.
     */
    public static void snackBar(Activity activity, String message, int type) {
        snackBar(activity, message, activity.findViewById(android.R.id.content), type);
    }

    /**
     * Shows a snackbar on the anchor. Type 2 shows it for short; 0 (the value of
     * Snackbar.LENGTH_LONG) and any other type show it for long.
     */
    public static void snackBar(Activity activity, String message, View anchor, int type) {
        int duration = type == TYPE_SHORT ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG;
        Snackbar.make(anchor, message, duration).show();
    }

    /**
     * Battery level in percent (0..100), or -1 when unknown.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return Math.round(level * 100f / scale);
    }

    public static void openCallDialer(Activity activity, String phone) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void openMessagingApplication(Activity activity, String phone) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
    }

    /**
     * Opens turn-by-turn navigation to the point, or any map app when no navigation app is there.
     */
    public static void openNavigationApp(Activity activity, LatLng latLng) {
        String point = latLng.latitude + "," + latLng.longitude;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + point));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
        }
        activity.startActivity(intent);
    }

    /**
     * Opens an email app with the mail filled in; throws when no app can send it.
     */
    public static void openEmailApp(Activity activity, String subject, String[] to, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    public static void redirectUserToUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Clears a field's error when it gains the focus.
     */
    public static void bindFocusChangeListener(EditText... fields) {
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) view).setError(null);
                }
            }
        };
        for (EditText field : fields) {
            field.setOnFocusChangeListener(listener);
        }
    }

    /**
     * Upper-cases the first letter of every word; the other letters are kept.
     */
    public static String capitaliseWords(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else if (wordStart) {
                builder.append(Character.toUpperCase(c));
                wordStart = false;
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static CharSequence fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Opens the place search; its result comes back with the request code.
     */
    public static void searchPlace(Activity activity, int requestCode, AutocompleteActivityMode mode) {
        activity.startActivityForResult(Autocomplete.newIntent(activity, mode), requestCode);
    }
}
