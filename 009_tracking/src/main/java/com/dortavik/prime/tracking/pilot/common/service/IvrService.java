/*
 * Places automated voice calls to pilots for duties, warnings and e-way bill expiry alerts, and
 * handles the inbound side: a kookoo Response built from the servlet request, and a callback
 * carrying call status, retry count and call id. Call logs can be counted by duty and status or
 * fetched for several duties, and calls are tied to scheduled IvrEvent handling.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.ozonetel.kookoo.Response;
import com.dortavik.prime.tracking.pilot.common.enums.IvrCallStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ivr.IvrCallLog;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.IvrEvent;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;

public interface IvrService {
  String timeToSpeech(DateTime dt);
  void makeIvrCall(Long dutyId, Long pilotId);
  void makeCallAfterP2PWarning(Long dutyId, String allocationKey);
  void makeAfterReportWarningCall(Long dutyId, String allocationKey);
  void makeEWayAlertCall(Long vntId, Integer hoursLeft, Long pilotId);
  Response handleDutyAcceptanceIvr(HttpServletRequest req);
  void handleIvrCallback(Long dutyId, Long callLogId, Long pilotId, Integer numRetries,
      String callStatus, String callId);
  int countIvrCallLogsByDutyIdAndIvrCallStatus(Long dutyId, IvrCallStatus state);
  void createIvrEvent(Long dutyId, DateTime now);
  void handleEvent(IvrEvent event);
  List<IvrCallLog> getIvrCallLogForDutyIds(List<Long> dutyIds);
}
