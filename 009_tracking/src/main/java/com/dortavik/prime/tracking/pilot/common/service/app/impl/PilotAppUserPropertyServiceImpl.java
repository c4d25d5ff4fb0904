/*
 * Reads and writes per-pilot app settings (preferred language, average mileage, app-enabled flag),
 * each held in one property row looked up by user id. Each setter follows the same pattern: fetch
 * the first row for the user, create a new row with that user id if none exists, change one field,
 * then save. The read methods fall back to a default language when no row or language is stored.
 * They also build bulk user-to-language maps and contact DTOs for messaging.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotCommunicationInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotAppUserPropertyRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotTripRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotAppUserPropertyServiceImpl implements PilotAppUserPropertyService {

    private static final Logger log = LoggerFactory.getLogger(PilotAppUserPropertyServiceImpl.class);

    @Autowired
    PilotAppSessionService pilotSessionService;

    @Autowired
    PilotAppUserPropertyRepository pilotPropertyRepository;
    @Autowired
    PilotTripService pilotTripService;
    @Autowired
    PilotTripRepository pilotTripRepository;

    @Autowired
    UserService userService;

    @Override
    public void setPreferredLanguage(String langCode) throws InvalidActionException, InvalidAccessTokenException {

        // The code is resolved before the session is read, so an unknown code fails with an
        // invalid-action error and nothing is written.
        SupportedLanguage langSelected = SupportedLanguage.getLanguageByCode(langCode);

        if (null == langSelected) {
            throw new InvalidActionException("Currently this language is not supported");
        }

        // The property is updated for the pilot in the current app session, not for a
        // caller-supplied id.
        User pilot = pilotSessionService.getSessionPilot();

        PilotAppUserProperty pilotProperty = getUserProperty(pilot.getId());

        if (null == pilotProperty) {
            pilotProperty = new PilotAppUserProperty();
            pilotProperty.setUserId(pilot.getId());
        }

        pilotProperty.setLanguage(langSelected);

        pilotPropertyRepository.save(pilotProperty);
    }

    @Override
    public PilotAppUserProperty getUserProperty(Long userId) {
        // When several rows exist for the same user, only the first one returned by the repository
        // is used or updated.
        return pilotPropertyRepository.findTop1ByUserId(userId);
    }

    @Override
    public List<PilotAppUserProperty> getAllPilotAppUserProperty() {
        return pilotPropertyRepository.findAll();
    }

    @Override
    public void setAverageMileage(Long pilotId) {
        PilotAppUserProperty pilotProperty = getUserProperty(pilotId);
        if (null == pilotProperty) {
            pilotProperty = new PilotAppUserProperty();
            pilotProperty.setUserId(pilotId);
        }
        // The average is computed by the trip repository at call time and stored on the property
        // row, overwriting any earlier value.
        pilotProperty.setAvgMileage(pilotTripRepository.getAverageMileageByPilotId(pilotId));
        pilotPropertyRepository.save(pilotProperty);
    }

    @Override
    public void setEnableApp(Long pilotId, boolean enableApp) throws PrimeException {
        PilotAppUserProperty pilotProperty = getUserProperty(pilotId);
        User user = userService.findById(pilotId);
        // The user must exist and have the exact designation "Driver" (case-sensitive), otherwise
        // the flag is not stored and a PrimeException is thrown.
        if ((null == user) || (!user.getDesignation().equals("Driver"))) {
            throw new PrimeException("Invalid pilotId");
        }
        if (null == pilotProperty) {
            pilotProperty = new PilotAppUserProperty();
            pilotProperty.setUserId(pilotId);
        }
        pilotProperty.setEnableApp(enableApp);

        pilotPropertyRepository.save(pilotProperty);
    }

    @Override
    public SupportedLanguage getLanguageByPilotId(Long pilotId) {
        // The result starts as the configured default and is replaced only when a row exists and
        // its language is set.
        SupportedLanguage language = PilotAppConstants.DEFAULT_LANGUAGE;
        PilotAppUserProperty pilotProperty = getUserProperty(pilotId);
        if (null != pilotProperty && pilotProperty.getLanguage() != null) {
            language = pilotProperty.getLanguage();
        }
        return language;
    }

    @Override
    public PilotCommunicationInfoDto getPilotCommunicationInfo(Long pilotId) {
        SupportedLanguage supportedLanguage = getLanguageByPilotId(pilotId);
        User user = userService.findById(pilotId);
        return PilotCommunicationInfoDto.builder()
                .pilotId(pilotId)
                .contactNumber(user != null ? user.getContactNo() : null)
                .language(supportedLanguage != null ? supportedLanguage.name() : null)
                .build();
    }

    @Override public Map<Long, SupportedLanguage> getUserLangMap(List<Long> userIds) {
        List<PilotAppUserProperty> pilotAppUserPropertyList =
                pilotPropertyRepository.findAllByUserIdIn(userIds);
        // Users with no property row or no language are left out of the map, so callers must
        // handle missing keys. Collectors.toMap throws IllegalStateException if two rows share a
        // user id, and the result is copied into a HashMap so it can be modified.
        return new HashMap<>(
                pilotAppUserPropertyList.stream()
                        .filter(pilotAppUserProperty -> null != pilotAppUserProperty.getLanguage())
                        .collect(
                                Collectors.toMap(
                                        PilotAppUserProperty::getUserId,
                                        PilotAppUserProperty::getLanguage)));
    }
}
