/*
 * Builds localized display text for the pilot app from active templates stored per keyword and
 * language. getDisplayStringForTopCall combines the duty state with the pilot's cached state to
 * choose a keyword. Where needed, it fills time placeholders into a values map through
 * updateValuesMapTime. It then hands both to getDisplayString, which loads the template and
 * substitutes the placeholders. Combinations it does not handle are logged and yield null instead
 * of text.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppDisplayTemplate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotAppDisplayTemplateRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotNextCallService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDisplayTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAppDisplayTemplateServiceImpl implements PilotAppDisplayTemplateService {

  private static final Logger log =
      LoggerFactory.getLogger(PilotAppDisplayTemplateServiceImpl.class);
  @Autowired
  PilotAppDisplayTemplateRepository pilotAppDisplayTemplateRepository;
  @Autowired
  PilotPoolCacheService pilotPoolCacheService;
  @Autowired PilotNextCallService pilotNextCallService;

  /**
   * The requested language is tried first, then PilotAppConstants.DEFAULT_LANGUAGE. When several
   * active templates match, the first in the list wins. The result is null if neither language has
   * one.
   */
  private PilotAppDisplayTemplate getDisplayTemplateByKeywordAndLanguage(
      PilotAppDisplayKeyword keyword, SupportedLanguage language) {

    List<PilotAppDisplayTemplate> templates =
        pilotAppDisplayTemplateRepository.findByKeywordAndLanguageAndIsActiveIsTrue(
            keyword, language);

    if (CollectionUtils.isEmpty(templates)) {
      templates =
          pilotAppDisplayTemplateRepository.findByKeywordAndLanguageAndIsActiveIsTrue(
              keyword, PilotAppConstants.DEFAULT_LANGUAGE);
    }

    if (!CollectionUtils.isEmpty(templates)) {
      return templates.get(0);
    }

    return null;
  }

  @Override
  public String getDisplayString(
      PilotAppDisplayKeyword keyword, SupportedLanguage language, Map<String, String> valuesMap) {
    PilotAppDisplayTemplate template = getDisplayTemplateByKeywordAndLanguage(keyword, language);
    if (template == null) {
      return null;
    }
    // With a null or empty map the raw template text is returned, so any placeholders stay as
    // written.
    if (CollectionUtils.isEmpty(valuesMap)) {
      return template.getTemplate();
    }
    // StrSubstitutor replaces ${name} markers using the map. For example, "Report by
    // ${reportingTime}" with reportingTime=09:30 becomes "Report by 09:30"; markers whose key is
    // absent from the map are left unchanged.
    StrSubstitutor sub = new StrSubstitutor(valuesMap);
    return sub.replace(template.getTemplate());
  }

  @Override
  public String getDisplayStringForTopCall(
      Long pilotId, PilotAppDutyDTO dto, SupportedLanguage language) {
    // Within each duty state, the cached pilot state is what selects the keyword.
    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId, true);
    Map<String, String> valuesMap = new HashMap<>();
    switch (dto.getDutyState()) {
      case COMPLETED:
        // The "next duty" time shown is the pilot's next available timestamp moved earlier by
        // REPORT_TIME_IN_MILLIS.
        DateTime nextAvailableTime =
            pilotCacheObject
                .getNextAvailableTimestamp()
                .minus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue());
        // Both completed-duty templates receive the same nextDuty placeholders. Only whether a top
        // next call exists decides between DUTY_OUT (none) and DUTY_UNAVAILABLE (one exists).
        DateTime pilotNextCall = pilotNextCallService.getTopPilotNextCallTimestamp(pilotId);
        updateValuesMapTime(valuesMap, nextAvailableTime, "nextDuty");
        if (pilotNextCall == null) {
          return getDisplayString(PilotAppDisplayKeyword.DUTY_OUT, language, valuesMap);
        } else {
          return getDisplayString(PilotAppDisplayKeyword.DUTY_UNAVAILABLE, language, valuesMap);
        }
      case PLANNED:
        // A sent duty uses no placeholders, so the empty map makes getDisplayString return the
        // template text as stored.
        if (pilotCacheObject.getPilotState().equals(PilotState.DUTY_SENT)) {
          return getDisplayString(PilotAppDisplayKeyword.DUTY_SENT, language, valuesMap);
        } else if (pilotCacheObject.getPilotState().equals(PilotState.DUTY_ACCEPTED)) {
          // The reporting placeholders come from the duty's expected report timestamp, not from
          // the pilot cache.
          updateValuesMapTime(valuesMap, dto.getExpectedReportTimestamp(), "reporting");
          return getDisplayString(PilotAppDisplayKeyword.DUTY_ACCEPTED, language, valuesMap);
        } else {
          log.warn(
              "[PILOT STATE MISMATCH] Mismatch for pilot id {}: pilot state: {}: duty state: {}",
              pilotCacheObject.getPilotId(),
              pilotCacheObject.getPilotState(),
              PilotDutyState.PLANNED);
          return null;
        }
      case IN_PROGRESS:
        // Neither in-progress template gets placeholders; any pilot state other than these two is
        // treated as a mismatch.
        if (pilotCacheObject.getPilotState().equals(PilotState.WAITING_AT_NODE)) {
          return getDisplayString(PilotAppDisplayKeyword.WAITING_AT_NODE, language, valuesMap);
        } else if (pilotCacheObject.getPilotState().equals(PilotState.VEHICLE_ASSIGNED)) {
          return getDisplayString(PilotAppDisplayKeyword.VEHICLE_ASSIGNED, language, valuesMap);
        } else {
          log.warn(
              "[PILOT STATE MISMATCH] Mismatch for pilot id {}: pilot state: {}: duty state: {}",
              pilotCacheObject.getPilotId(),
              pilotCacheObject.getPilotState(),
              PilotDutyState.IN_PROGRESS);
          return null;
        }
      // Any other duty state produces no text and is logged at info level, unlike the warn-level
      // mismatches above.
      default:
        log.info("[PILOT STATE MISMATCH] Reaching default state");
        return null;
    }
  }

  /**
   * Writes three keys, timePrefix+"Day", +"Mon" and +"Time", after converting the time to IST. For
   * example, prefix "nextDuty" and an IST time of 5th at 07:05 give nextDutyDay="5" (not
   * zero-padded), nextDutyTime="07:05" in 24-hour form, and nextDutyMon from
   * TimeUtilsPrime.getMonth.
   */
  private void updateValuesMapTime(Map<String, String> valuesMap, DateTime time, String timePrefix) {
    DateTime istDate = TimeUtilsPrime.getISTDateTime(time);
    valuesMap.put(timePrefix + "Day", String.valueOf(istDate.getDayOfMonth()));
    valuesMap.put(timePrefix + "Mon", TimeUtilsPrime.getMonth(istDate));
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("HH:mm");
    valuesMap.put(timePrefix + "Time", dateTimeFormatter.print(istDate));
  }
}
