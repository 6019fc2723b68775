package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Every answer of the server: a status, a message and the payload under "data".
 */
public class CommonResponse {

    private int status;
    private String message;
    private JsonElement data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public <T> T toResponseModel(Class<T> classRef) {
        return new Gson().fromJson(data, classRef);
    }
}
