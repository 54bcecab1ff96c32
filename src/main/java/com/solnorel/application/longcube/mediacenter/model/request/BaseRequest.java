/*
 * Gives request subclasses Gson conversion of their fields to JSON and back into a new object of
 * the runtime class.
 */
package com.solnorel.application.longcube.mediacenter.model.request;

import com.google.gson.Gson;

public class BaseRequest {

    public String GetJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public BaseRequest GetObject(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, this.getClass());
    }
}
