package com.obvalin.model;

import java.util.ArrayList;

/**
 * The agent's sign-up template, as the server gives it for viewing: its items carry the values
 * the agent gave.
 */
public class SignupTemplateData {

    private ArrayList<CustomField> signup_template_items;

    public ArrayList<CustomField> getSignup_template_items() {
        return signup_template_items;
    }
}
