/*
 * Holds the client key value attached to each user sent for course assignment or removal.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.util;

public final class PilotTrainingConstants {

  public static final String CLIENT_KEY_VALUE = "PILOT_TRAINING";

}
