/*
 * Declares reads and writes of per-pilot PilotAppUserProperty records and related settings:
 * language, mileage, app enablement and communication info.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotCommunicationInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;

import java.util.List;
import java.util.Map;

public interface PilotAppUserPropertyService {

  /**
   * Unlike the other setters it takes no pilot id. It can throw InvalidAccessTokenException as
   * well as InvalidActionException.
   */
  void setPreferredLanguage(
      String language) throws InvalidActionException, InvalidAccessTokenException;

  PilotAppUserProperty getUserProperty(Long pilotId);

  List<PilotAppUserProperty> getAllPilotAppUserProperty();

  void setAverageMileage(Long pilotId);

  /**
   * The only setter here that declares PrimeException; isActive is a primitive boolean.
   */
  void setEnableApp(Long pilotId, boolean isActive) throws PrimeException;

  SupportedLanguage getLanguageByPilotId(Long pilotId);

  PilotCommunicationInfoDto getPilotCommunicationInfo(Long pilotId);

  /**
   * Batch form of getLanguageByPilotId that maps pilot ids to SupportedLanguage values.
   */
  Map<Long, SupportedLanguage> getUserLangMap(List<Long> pilotIds);
}
