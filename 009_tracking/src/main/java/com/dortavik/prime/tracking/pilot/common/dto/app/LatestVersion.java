/*
 * Mutable holder for a build number, a release timestamp and an upgrade hours count, with plain
 * getters and setters over three boxed or object fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import org.joda.time.DateTime;

/**
 * The class and its constructor are package-private, so only code in this package can create or
 * name it, even though its accessors are public.
 */
class LatestVersion {
  /**
   * All three fields may hold null, since neither the constructor nor any setter checks its
   * argument.
   */
  private Integer buildNumber;
  private DateTime releaseTimestamp;
  private Integer upgradeHours;

  LatestVersion(Integer buildNumber, DateTime releaseTimestamp, Integer upgradeHours) {
    this.buildNumber = buildNumber;
    this.releaseTimestamp = releaseTimestamp;
    this.upgradeHours = upgradeHours;
  }

  public Integer getBuildNumber() {
    return buildNumber;
  }

  public DateTime getReleaseTimestamp() {
    return releaseTimestamp;
  }

  public Integer getUpgradeHours() {
    return upgradeHours;
  }

  public void setBuildNumber(final Integer buildNumber) {
    this.buildNumber = buildNumber;
  }

  public void setReleaseTimestamp(final DateTime releaseTimestamp) {
    this.releaseTimestamp = releaseTimestamp;
  }

  public void setUpgradeHours(final Integer upgradeHours) {
    this.upgradeHours = upgradeHours;
  }
}
