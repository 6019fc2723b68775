/*
 * Shows a ride invoice by loading the HTML string carried in the intent's Extras parcel into a
 * WebView with JavaScript enabled. Both the on-screen back control and the system back button go
 * through performBackAction, which opens HomeActivity with the current FleetInfo.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class RideCompletedWebView extends BaseActivity implements View.OnClickListener {
    private final int iBack = R.id.rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_completed_web_view);
        WebView webViewInvoice = findViewById(R.id.webViewInvoice);
        WebSettings webSettings = webViewInvoice.getSettings();
        webSettings.setJavaScriptEnabled(true);
        Extras extras = getIntent().getExtras().getParcelable(Extras.class.getName());
        // The invoice is an HTML string rather than a URL, so it is loaded as data with no base
        // URL.
        webViewInvoice.loadDataWithBaseURL(null, extras.getInvoice_html(), "text/html", "utf-8", null);
        Utils.setOnClickListener(this, findViewById(iBack));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                performBackAction();
                break;
            default:
                break;
        }
    }

    /**
     * Opens HomeActivity with the current FleetInfo in the bundle; the true flag is passed on to
     * Transition.transit.
     */
    private void performBackAction() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), Dependencies.getFleetInfo(this));
        Transition.transit(this, HomeActivity.class, true, bundle);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
