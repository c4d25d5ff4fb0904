/*
 * Holds a pod tracking id, a pfn id and a dispatch time together as a mutable value with getters
 * and setters.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * The all-args constructor takes podTrackingId, pfnId and dispatchTimeStamp in that order, and the
 * property names let name-based binders match arguments to fields.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
    {"podTrackingId", "pfnId", "dispatchTimeStamp"})))
public class PodUpdateForDataMigrationDTO {

  Long podTrackingId;
  Long pfnId;
  DateTime dispatchTimeStamp;
}
