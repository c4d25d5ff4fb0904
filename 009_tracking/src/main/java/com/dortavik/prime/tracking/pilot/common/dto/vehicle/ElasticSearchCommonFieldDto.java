/*
 * Abstract base that gives each subclass a version number, a last-update time and an updater
 * service name.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
public abstract class ElasticSearchCommonFieldDto {

  @Getter @Setter
  private Integer version;

  @Getter @Setter
  private DateTime lastUpdateTimestamp;

  @Getter @Setter
  private String updaterService;
}
