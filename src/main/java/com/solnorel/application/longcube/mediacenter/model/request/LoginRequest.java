/*
 * Carries the credentials and device details of a login; Gson writes each public field under its
 * own name as the JSON key.
 */
package com.solnorel.application.longcube.mediacenter.model.request;

public class LoginRequest extends BaseRequest {
    public String email;
    public String password;
    public String computer_type;
    public String computer_name;
    public String identifier;
    public String api_version;

    /**
     * The no-argument constructor lets Gson create the object in GetObject; fields absent from the
     * JSON stay null, and default Gson leaves null fields out when writing.
     */
    public LoginRequest() {
    }

    /**
     * Sets all six fields, taking the arguments in declaration order from email through
     * api_version.
     */
    public LoginRequest(String email, String password, String computer_type, String computer_name, String identifier, String api_version) {
        this.email = email;
        this.password = password;
        this.computer_type = computer_type;
        this.computer_name = computer_name;
        this.identifier = identifier;
        this.api_version = api_version;
    }

    /**
     * Accessors only wrap the public fields; the JSON follows field names, not accessor names.
     */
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

    public String getComputer_name() {
        return computer_name;
    }

    public void setComputer_name(String computer_name) {
        this.computer_name = computer_name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }
    
    
}
