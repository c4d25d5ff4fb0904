/*
 * Decides whether a feature is on by reading prime properties whose enum names are built from the
 * feature name. The three-argument form checks a global FEATURE_ENABLED property first. Only when
 * that property is absent or has no value does it fall back to a FEATURE_ENTITY_ENABLED property
 * holding a comma-separated list of identifiers that have the feature. The one-argument form reads
 * only the global property and treats any value other than "false" as on.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.enums.EntityName;
import com.dortavik.prime.tracking.pilot.common.enums.FeatureName;
import com.dortavik.prime.tracking.pilot.common.service.PrimeFeatureConfigureService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PrimeFeatureConfigureServiceImpl implements PrimeFeatureConfigureService {

  private static final Logger log = LoggerFactory.getLogger(PrimeFeatureConfigureServiceImpl.class);

  @Autowired
  private PrimePropertyService primePropertyService;

  @Override
  public Boolean isFeatureEnabled(FeatureName featureName, EntityName entityName, String identifier) {

    // valueOf throws IllegalArgumentException when no PrimePropertyName constant matches the
    // feature's string form plus "_ENABLED", so every feature passed here needs such a constant.
    PrimeProperty featureEnabled = primePropertyService.getProperty(PrimePropertyName.valueOf(featureName + "_ENABLED"));
    if ( null != featureEnabled && null != featureEnabled.getVariableValue()){
        // The match is exact and case-sensitive. Any other value, such as "TRUE", disables the
        // feature, and once the global property has a value the per-entity list is never
        // consulted.
        if ("true".equals(featureEnabled.getVariableValue())) {
          log.info(" feature {} is enabled", featureName);
          return true;
        }
        return false;
    }
    else {
      // For example, feature X and entity Y give the name "X_Y_ENABLED".
      String propName = featureName + "_" + entityName + "_ENABLED";
      // Unlike the global lookup, an unknown per-entity name returns false instead of throwing.
      if (!EnumUtils.isValidEnum(PrimePropertyName.class, propName)) return false;
      PrimeProperty primeProperty = primePropertyService.getProperty(PrimePropertyName.valueOf(propName));
      if (null == primeProperty || null == primeProperty.getVariableValue()) {
        return false;
      }
      // Values are split on commas without trimming. With "12,15", identifier "15" matches, but
      // with "12, 15" the entry is " 15" and does not.
      List<String> identifierList = Arrays.stream(primeProperty.getVariableValue().split(","))
        .collect(Collectors.toList());
      return !CollectionUtils.isEmpty(identifierList) && identifierList.contains(identifier);
    }

  }

  @Override
  public Boolean isFeatureEnabled(FeatureName featureName) {

    // The same valueOf lookup, which throws if no matching constant exists.
    PrimeProperty featureEnabled = primePropertyService.getProperty(PrimePropertyName.valueOf(featureName + "_ENABLED"));
    if ( null != featureEnabled && null != featureEnabled.getVariableValue()){
      // Only the exact string "false" disables the feature, so "False" or an empty value counts as
      // enabled, while a missing property or missing value returns false.
      if ("false".equals(featureEnabled.getVariableValue())) {
        return false;
      } else {
        return true;
      }
    }
    return false;
  }

}
