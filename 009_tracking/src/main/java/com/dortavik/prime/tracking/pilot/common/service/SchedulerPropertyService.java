/*
 * Declares reading and updating scheduler properties keyed by both a SchedulerType and a
 * SchedulerPropertyName, so one property name can hold a separate value for each scheduler type.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.SchedulerPropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.SchedulerType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SchedulerProperty;

public interface SchedulerPropertyService {

    Long getLongValue(SchedulerType schedulerType, SchedulerPropertyName schedulerPropertyName, Long defaultValue);

    /**
     * Takes an already fetched property and returns a Long, with the given default as the
     * fallback.
     */
    Long getLong(SchedulerProperty schedulerProperty, Long defaultValue);

    SchedulerProperty getProperty(SchedulerType schedulerType, SchedulerPropertyName schedulerPropertyName);

    SchedulerProperty updatePropertyValue(SchedulerType schedulerType, SchedulerPropertyName schedulerPropertyName, String value);
}
