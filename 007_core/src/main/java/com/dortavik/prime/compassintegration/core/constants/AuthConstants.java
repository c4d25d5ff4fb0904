/*
 * Holds the HTTP Authorization header name and the Bearer scheme word, which has no trailing
 * space.
 */
package com.dortavik.prime.compassintegration.core.constants;

public class AuthConstants {
    public static final String AUTHORIZATION_KEY = "Authorization";
    public static final String BEARER = "Bearer";
}
