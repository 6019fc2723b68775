package com.obvalin.structure;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvalin.appdata.AppManager;

/**
 * Base of the app's screens: a screen without its own onCreate sets its layout in
 * init(layoutResId) and fills it in render(savedInstanceState); each screen in front is made
 * known to AppManager.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(0);
        render(savedInstanceState);
    }

    protected void init(int layoutResId) {
        if (layoutResId != 0) {
            setContentView(layoutResId);
        }
    }

    protected void render(Bundle savedInstanceState) {
    }

    protected AppManager getAppManager() {
        return AppManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAppManager().resume(this);
    }

    @Override
    protected void onPause() {
        getAppManager().pause(this);
        super.onPause();
    }
}
