package com.obvalin.model;

/**
 * The payload of the server's answers that carry a few loose values.
 */
public class UniversalPojo {

    private String access_token;

    public String getAccessToken() {
        return access_token;
    }

    private String fleet_image;

    /**
     * URL of the agent's picture just uploaded.
     */
    public String getFleetImage() {
        return fleet_image;
    }
}
