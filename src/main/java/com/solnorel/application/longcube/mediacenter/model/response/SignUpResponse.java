package com.solnorel.application.longcube.mediacenter.model.response;

/**
 * The cloud answers a sign-up with the same account and computer as a login.
 */
public class SignUpResponse extends LoginResponse {
}
