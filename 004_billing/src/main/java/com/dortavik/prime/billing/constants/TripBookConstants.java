/*
 * Constants for trip book storage: a two-placeholder path format ending in a slash, and a folder
 * name.
 */
package com.dortavik.prime.billing.constants;

public class TripBookConstants {

  public final static String TRIP_BOOK_S3_FOLDER_PATH = "%s/%s/";

  public final static String TRIP_BOOK_FOLDER = "tripbook";

}
