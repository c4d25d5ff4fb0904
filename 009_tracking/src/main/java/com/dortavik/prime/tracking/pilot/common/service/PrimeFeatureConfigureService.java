/*
 * Answers feature-flag checks either globally or scoped to an entity type and value; results are
 * boxed Boolean, which the type allows to be null.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.EntityName;
import com.dortavik.prime.tracking.pilot.common.enums.FeatureName;

public interface PrimeFeatureConfigureService {

    Boolean isFeatureEnabled(FeatureName featureName, EntityName entityName, String entityValue);

    Boolean isFeatureEnabled(FeatureName featureName);

}
