/*
 * CrudRepository for SchedulerProperty rows, adding one lookup of an active property by scheduler
 * type and variable name.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.SchedulerPropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.SchedulerType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SchedulerProperty;

import org.springframework.data.repository.CrudRepository;

public interface SchedulerPropertyRepository extends CrudRepository<SchedulerProperty, Long> {

    /**
     * Returns a single entity, so no active match yields null, and more than one active match
     * makes the call fail.
     */
    SchedulerProperty findBySchedulerNameAndVariableNameAndIsActiveIsTrue(SchedulerType schedulerName,
            SchedulerPropertyName variableName);
}
