/*
 * Holds the name of the standard HTTP Authorization header as a shared constant.
 */
package com.dortavik.prime.tracking.pilot.common.rest.constants;

public class AuthConstants {

  public static final String AUTHORIZATION_KEY = "Authorization";

}
