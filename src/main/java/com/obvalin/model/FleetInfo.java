package com.obvalin.model;

/**
 * The signed-in agent, as the server describes it.
 */
public class FleetInfo extends GsonParcelable {

    public static final Creator<FleetInfo> CREATOR = creator(FleetInfo.class);

    private String fleet_id;
    private String name;
    private String email;
    private String phone;
    private String fleet_image;
    private String access_token;

    public String getFleet_id() {
        return fleet_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFleet_image() {
        return fleet_image;
    }

    public void setFleet_image(String fleet_image) {
        this.fleet_image = fleet_image;
    }

    public String getAccess_token() {
        return access_token;
    }
}
