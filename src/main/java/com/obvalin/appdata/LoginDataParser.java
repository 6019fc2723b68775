package com.obvalin.appdata;

import android.app.Activity;

import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;

/**
 * Takes the session out of the login data that the server answers a sign-in with.
 */
public class LoginDataParser {

    private final Activity activity;

    public LoginDataParser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the agent's access token and id, and makes the agent the signed-in one.
     */
    public void parseLoginData(LoginData loginData) {
        FleetInfo fleetInfo = loginData.getFleetInfo().get(0);
        Dependencies.saveAccessToken(activity, fleetInfo.getAccess_token());
        Dependencies.saveFleetId(activity, fleetInfo.getFleet_id());
        AppManager.getInstance().setFleetInfo(fleetInfo);
    }
}
