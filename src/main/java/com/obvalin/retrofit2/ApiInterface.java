/*
 * Retrofit turns these declarations into HTTP calls: RestClient.getApiInterface creates the
 * implementation on the configured base URL, and the caller runs each returned Call; a
 * ResponseResolver can serve as its Callback. Form-encoded methods take the string map from
 * CommonParams.getMap(), and multipart ones take the RequestBody map from
 * MultipartParams.getMap(). The paths have no leading slash, so Retrofit resolves them under the
 * base URL's own path.
 */
package com.obvalin.retrofit2;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The server's calls: each posts to the path of its own name and answers a CommonResponse.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("acknowledgeSignupVerification")
    Call<CommonResponse> acknowledgeSignupVerification(@FieldMap Map<String, String> map);

    @Multipart
    @POST("addTaskDetails")
    Call<CommonResponse> addTaskDetails(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("changeJobStatus")
    Call<CommonResponse> changeJobStatus(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("changePassword")
    Call<CommonResponse> changePassword(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("editProfile")
    Call<CommonResponse> editProfile(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fetchJobReport")
    Call<CommonResponse> fetchJobReport(@FieldMap Map<String, String> map);

    /**
     * As with every method here, the returned Call runs only once; running it again needs clone(),
     * because Retrofit's Call allows a single execute or enqueue.
     */
    @FormUrlEncoded
    @POST("fleetAccessTokenLogin")
    Call<CommonResponse> fleetAccessTokenLogin(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleetLogin")
    Call<CommonResponse> fleetLogin(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleetLogout")
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleetSignUp")
    Call<CommonResponse> fleetSignUp(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getExtras")
    Call<CommonResponse> getExtras(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getNewTasks")
    Call<CommonResponse> getNewTasks(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getRelatedTask")
    Call<CommonResponse> getRelatedTask(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getTeamTagsOnSignup")
    Call<CommonResponse> getTeamTagsOnSignup(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("makeMaskCall")
    Call<CommonResponse> makeMaskCall(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("submitSignUpTemplate")
    Call<CommonResponse> submitSignUpTemplate(@FieldMap Map<String, String> map);

    /**
     * This call is multipart like addTaskDetails, so a file added with MultipartParams.addFile
     * travels with its filename, which is carried inside the part's key.
     */
    @Multipart
    @POST("updateCustomFields")
    Call<CommonResponse> updateCustomFields(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("updateTableFields")
    Call<CommonResponse> updateTableFields(@FieldMap Map<String, String> map);

    @Multipart
    @POST("updateTaskDetail")
    Call<CommonResponse> updateTaskDetail(@PartMap Map<String, RequestBody> map);

    @Multipart
    @POST("uploadProfilePic")
    Call<CommonResponse> uploadProfilePic(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("uploadUserRating")
    Call<CommonResponse> uploadUserRating(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("usersForgotPasswordFromEmail")
    Call<CommonResponse> usersForgotPasswordFromEmail(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("viewSignupFleet")
    Call<CommonResponse> viewSignupFleet(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("viewTaskViaId")
    Call<CommonResponse> viewTaskViaId(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("viewTasksForDate")
    Call<CommonResponse> viewTasksForDate(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("verifyOtp")
    Call<CommonResponse> verifyOtp(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("resendOtp")
    Call<CommonResponse> resendOtp(@FieldMap Map<String, String> map);

    @Multipart
    @POST("uploadSignupImage")
    Call<CommonResponse> uploadSignupImage(@PartMap Map<String, RequestBody> map);

    /**
     * The map's values are sent as given, so numeric values arrive as the text that String.valueOf
     * produced in CommonParams.Builder.add.
     */
    @FormUrlEncoded
    @POST("updateFleetLocation")
    Call<CommonResponse> updateFleetLocation(@FieldMap Map<String, String> map);
}
