package com.obvalin.model;

/**
 * The payload of the server's answers that carry a few loose values.
 */
public class UniversalPojo {

    private String access_token;

    public String getAccessToken() {
        return access_token;
    }
}
