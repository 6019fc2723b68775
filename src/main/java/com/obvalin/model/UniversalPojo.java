package com.obvalin.model;

/**
 * The payload of the server's answers that carry a few loose values.
 */
public class UniversalPojo {

    private String access_token;

    public String getAccessToken() {
        return access_token;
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
}
