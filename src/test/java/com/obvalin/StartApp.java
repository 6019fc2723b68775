package com.obvalin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start: runs the backend stand-in, launches LauncherActivity under Robolectric
 * and prints what the screen shows. Not part of the test run (mvn test -Dtest=StartApp).
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        LauncherActivity launcher = start(LauncherActivity.class);
        System.out.println("Backend stand-in at " + server.url() + "; LauncherActivity shows:");
        print(launcher.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] "
                    + (textView.getText().length() > 0 ? textView.getText() : "(" + textView.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
