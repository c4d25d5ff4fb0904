/*
 * Builds a PilotAppPropertyDTO of sensor sampling frequencies from active property rows. The four
 * names are fetched in one repository query and indexed by name. Each frequency found is parsed by
 * PrimePropertyService.getLong, with the DTO's current value as the fallback. A frequency with no
 * active row keeps whatever default the DTO itself holds.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPropertyDTO;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PrimePropertiesRepository;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPropertyService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotAppPropertyServiceImpl implements PilotAppPropertyService {

  @Autowired PrimePropertiesRepository propertiesRepository;

  @Autowired PrimePropertyService primePropertyService;

  @Override
  public PilotAppPropertyDTO getAllProperties() {
    // The four names queried here are the only ones read below; a name added to the DTO must be
    // added both here and as a block further down.
    List<PrimePropertyName> propertyNames =
        Arrays.asList(
            PrimePropertyName.PILOT_APP_SENSOR_FREQUENCY,
            PrimePropertyName.PILOT_APP_GPS_FREQUENCY,
            PrimePropertyName.PILOT_APP_GYRO_FREQUENCY,
            PrimePropertyName.PILOT_APP_ACC_FREQUENCY);
    List<PrimeProperty> properties =
        propertiesRepository.findByVariableNameInAndIsActive(propertyNames, Boolean.TRUE);
    PilotAppPropertyDTO propertyMap = new PilotAppPropertyDTO();
    // Collectors.toMap throws IllegalStateException on duplicate keys, so two active rows with the
    // same variable name fail the whole call.
    Map<PrimePropertyName, PrimeProperty> propertyLookupMap =
        properties.stream().collect(Collectors.toMap((x) -> x.getVariableName(), (x) -> x));
    // The DTO's own getter is passed as the fallback, so getLong falls back to the DTO's existing
    // value.
    if (propertyLookupMap.containsKey(PrimePropertyName.PILOT_APP_GPS_FREQUENCY)) {
      propertyMap.setGpsFrequency(
          primePropertyService.getLong(
              propertyLookupMap.get(PrimePropertyName.PILOT_APP_GPS_FREQUENCY),
              propertyMap.getGpsFrequency()));
    }
    if (propertyLookupMap.containsKey(PrimePropertyName.PILOT_APP_SENSOR_FREQUENCY)) {
      propertyMap.setSensorsFrequency(
          primePropertyService.getLong(
              propertyLookupMap.get(PrimePropertyName.PILOT_APP_SENSOR_FREQUENCY),
              propertyMap.getSensorsFrequency()));
    }
    if (propertyLookupMap.containsKey(PrimePropertyName.PILOT_APP_GYRO_FREQUENCY)) {
      propertyMap.setGyroFrequency(
          primePropertyService.getLong(
              propertyLookupMap.get(PrimePropertyName.PILOT_APP_GYRO_FREQUENCY),
              propertyMap.getGyroFrequency()));
    }
    if (propertyLookupMap.containsKey(PrimePropertyName.PILOT_APP_ACC_FREQUENCY)) {
      propertyMap.setAccFrequency(
          primePropertyService.getLong(
              propertyLookupMap.get(PrimePropertyName.PILOT_APP_ACC_FREQUENCY),
              propertyMap.getAccFrequency()));
    }
    return propertyMap;
  }
}
