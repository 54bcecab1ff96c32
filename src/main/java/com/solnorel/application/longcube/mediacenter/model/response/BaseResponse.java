/*
 * Base for server responses: a code and message that Gson reads and writes, plus a transient
 * result flag that Gson skips.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

import com.google.gson.Gson;

public class BaseResponse {

    public String response_code;
    public String response_message;
    protected transient boolean result;

    /**
     * Starts as a failure with code 0 and message Failed; since Gson uses this constructor when
     * parsing, keys missing from the JSON keep these values.
     */
    public BaseResponse() {
        setResponse_code("0");
        setResponse_message("Failed");
        setResult(false);
    }

    /**
     * Leaves result at its default of false.
     */
    public BaseResponse(String code, String msg) {
        response_code = code;
        response_message = msg;
    }

    /**
     * Returns a new object of the runtime subclass and does not alter this one; result is never
     * filled from JSON.
     */
    public BaseResponse GetObject(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, this.getClass());
    }

    public String GetJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void setResponse(String code, String msg) {
        setResponse_code(code);
        setResponse_message(msg);
    }

    public String getResponse_code() {
        return response_code;
    }

    public void setResponse_code(String response_code) {
        this.response_code = response_code;
    }

    public String getResponse_message() {
        return response_message;
    }

    public void setResponse_message(String response_message) {
        this.response_message = response_message;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
    
}
