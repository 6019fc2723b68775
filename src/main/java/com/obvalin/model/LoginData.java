package com.obvalin.model;

import java.util.List;

/**
 * What the server answers a sign-in with; kept in Prefs as the session's data.
 */
public class LoginData {

    private List<FleetInfo> fleet_info;

    public List<FleetInfo> getFleetInfo() {
        return fleet_info;
    }
}
