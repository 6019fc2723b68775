package com.obvalin.model;

import android.content.Context;

import com.obvalin.R;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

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
    private int fleet_signup;
    private int show_team;
    private int is_team_enabled;
    private String team;
    private int registration_status;
    private String fleet_signup_info;
    private String admin_action_message;
    private String is_available;
    private String signup_template_name;
    private ArrayList<CustomField> signup_template_data;
    private int is_earnings_enable;
    private int is_fugu_chat_enable;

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

    /**
     * 1 when the agent joined through sign-up.
     */
    public int getFleet_Signup() {
        return fleet_signup;
    }

    /**
     * Whether the profile shows the agent's team.
     */
    public boolean showTeam() {
        return show_team == 1;
    }

    /**
     * Whether the agent picks a team at sign-up verification.
     */
    public boolean isTeamEnabled() {
        return is_team_enabled == 1;
    }

    /**
     * The agent's team, or the team placeholder (select_text) when there is none.
     */
    public String getSelectedTeam(Context context) {
        return Utils.assign(team, context.getString(R.string.select_text));
    }

    public void setSelectedTeam(String team) {
        this.team = team;
    }

    /**
     * 3 not started, 4 pending, 9 e-mail pending, 6 re-verification, 7 successful, 5 failed,
     * 1 verified.
     */
    public int getRegistration_status() {
        return registration_status;
    }

    public void setRegistration_status(int registration_status) {
        this.registration_status = registration_status;
    }

    public String getFleet_signup_info() {
        return fleet_signup_info;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public void setAdmin_action_message(String admin_action_message) {
        this.admin_action_message = admin_action_message;
    }

    /**
     * "1" when the agent is on duty.
     */
    public String getIs_available() {
        return is_available;
    }

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public ArrayList<CustomField> getSignup_template_data() {
        return signup_template_data;
    }

    public void setSignup_template_data(ArrayList<CustomField> signup_template_data) {
        this.signup_template_data = signup_template_data;
    }

    public boolean isEarningsEnable() {
        return is_earnings_enable == 1;
    }

    public boolean isFuguChatEnable() {
        return is_fugu_chat_enable == 1;
    }

    private int is_offline_enabled;

    /**
     * Whether the agent's tasks may be worked on offline, their changes synced later.
     */
    public boolean isOfflineEnabled() {
        return is_offline_enabled == 1;
    }
}
