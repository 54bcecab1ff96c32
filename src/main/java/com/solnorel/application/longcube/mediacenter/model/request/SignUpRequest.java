/*
 * Carries a sign-up request with credentials, computer details, API version and language; the
 * fields are private, yet Gson serializes them by name just the same.
 */
package com.solnorel.application.longcube.mediacenter.model.request;

import java.util.Locale;

public class SignUpRequest extends BaseRequest {

    private String email;
    private String password;
    private String computer_type;
    private String identifier;
    private String computer_name;
    private String api_version;
    /**
     * Filled from the JVM default locale only by the full constructor, so an object made with the
     * no-argument constructor sends no language unless setLanguage is called.
     */
    private String language;

    public SignUpRequest() {

    }

    /**
     * Argument order puts identifier before computer_name, unlike the login request; swapping them
     * at a call site still compiles but sends each value under the other key.
     */
    public SignUpRequest(String email, String password, String computer_type, String identifier, String computer_name, String api_version) {
        this.email = email;
        this.password = password;
        this.computer_type = computer_type;
        this.identifier = identifier;
        this.computer_name = computer_name;
        this.api_version = api_version;
        // Takes the language part of the default locale, for example en for an English locale.
        this.language = Locale.getDefault().getLanguage();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getComputer_type() {
        return computer_type;
    }

    public void setComputer_type(String computer_type) {
        this.computer_type = computer_type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getComputer_name() {
        return computer_name;
    }

    public void setComputer_name(String computer_name) {
        this.computer_name = computer_name;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}
