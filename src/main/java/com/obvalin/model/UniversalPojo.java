package com.obvalin.model;

import java.util.ArrayList;

/**
 * The payload of the server's answers that carry a few loose values.
 */
public class UniversalPojo {

    private String access_token;

    public String getAccessToken() {
        return access_token;
    }

    private FleetInfo fleet_info;
    private int registration_status;
    private ArrayList<String> teams;
    private String image_url;

    public FleetInfo getFleet_info() {
        return fleet_info;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public ArrayList<String> getTeams() {
        return teams;
    }

    /**
     * Where the server keeps an uploaded sign-up image.
     */
    public String getImage_url() {
        return image_url;
    }

    private String inserted_id;
    private String job_id;

    /**
     * The id the server gave an item just added to a task.
     */
    public String getInsertedID() {
        return inserted_id;
    }

    public String getJob_id() {
        return job_id;
    }

    private String fleet_image;

    /**
     * URL of the agent's picture just uploaded.
     */
    public String getFleetImage() {
        return fleet_image;
    }
}
