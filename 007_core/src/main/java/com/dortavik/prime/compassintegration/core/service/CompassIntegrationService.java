/*
 * Contract for generating Compass data for an entity type, either over a date range or for deleted
 * deep links, and for pushing existing data and updating failed statuses. Most operations return a
 * Long whose meaning the implementation defines.
 */
package com.dortavik.prime.compassintegration.core.service;

import com.dortavik.prime.compassintegration.core.enums.CompassEntityType;

import java.util.List;

import org.joda.time.DateTime;

public interface CompassIntegrationService {

    Long generateCompassData(DateTime startDate, DateTime endDate,
                             CompassEntityType entityType);

    void generateCompassDataOnDelete(CompassEntityType entityType,
                                     List<String> deepLinks);

    Long pushExistingCompassData(List<CompassEntityType> entityTypes);

    Long pushExistingCompassData(CompassEntityType entityType, List<String> payloadJsons);

    Long updateStatusForFailedFromCompass(List<CompassEntityType> entityTypes);

    String getGreeting();
}
