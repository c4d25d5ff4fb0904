/*
 * Holds fixed Integer values and one String code as public static final fields that other code
 * reads by name.
 */
package com.dortavik.prime.tracking.pilot.common.util;

public final class ClientConstants {

  public static final Integer VYOM = 446;

  public static final Integer RZM = 84;

  public static final Integer RZMA = 511;

  public static final Integer RZMO = 880;

  public static final Integer AMZ = 1;

  public static final Integer FORD = 1026;

  public final static String MTRF_CLIENT_CODE = "MTRF";

}
