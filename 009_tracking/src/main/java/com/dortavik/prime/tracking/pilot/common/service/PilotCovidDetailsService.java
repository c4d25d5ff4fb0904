/*
 * Saves and reads PilotCovidDetails records by reference id and type, and finds a pilot's last
 * recorded temperature before a given time.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotCovidDetails;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The pilot covid details service, implemented by PilotCovidDetailsServiceImpl.
 */
public interface PilotCovidDetailsService {
  List<PilotCovidDetails> save(List<PilotCovidDetails> pilotCovidDetailsList);
  /**
   * refType is a plain String, not an enum.
   */
  PilotCovidDetails getCovidDetails(Long refId, String refType, Long pilotId);
  PilotCovidDetails getLastRecordedTemperatureBeforeTime(Long pilotId, DateTime time);
}
