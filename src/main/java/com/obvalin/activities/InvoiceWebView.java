/*
 * Shows invoice HTML carried by the launching intent's Extras parcel in a WebView with JavaScript
 * enabled. The back row and the system back key both report RESULT_OK to the caller before the
 * exit transition.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.model.Extras;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class InvoiceWebView extends BaseActivity implements View.OnClickListener {

    private final int iBack = R.id.rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_completed_web_view);
        final WebView webView = ((WebView) findViewById(R.id.webViewInvoice));
        webView.getSettings().setJavaScriptEnabled(true);
        // The caller must put the Extras parcel into the intent extras with its class name as the
        // key; this lookup expects it to be present.
        final Extras extras = getIntent().getExtras().getParcelable(Extras.class.getName());
        webView.loadDataWithBaseURL(null, extras.getInvoice_html(), "text/html", "utf-8", null);
        Utils.setOnClickListener(this, findViewById(iBack));
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.view_invoice));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                performBackAction();
                break;
        }
    }

    private void performBackAction() {
        // RESULT_OK is set on every exit, so the caller cannot tell from the result how the screen
        // was closed.
        setResult(RESULT_OK);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
