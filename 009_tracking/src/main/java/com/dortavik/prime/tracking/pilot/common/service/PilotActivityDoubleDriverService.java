/*
 * Declares one step that switches from an old pilot activity to a new one at a transition time.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import org.joda.time.DateTime;

public interface PilotActivityDoubleDriverService {

  void switchOver(PilotActivity oldActivity, PilotActivity newActivity, DateTime transitionTime);
}
