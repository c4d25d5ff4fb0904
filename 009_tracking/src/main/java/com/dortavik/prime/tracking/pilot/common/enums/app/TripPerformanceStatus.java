package com.dortavik.prime.tracking.pilot.common.enums.app;

/**
 * Grade of a trip's cumulative driving score (0 to 5, 5 best). Each grade has a display keyword
 * named GRADE_PERFORMANCE_SUMMARY. The bands (4 and up good, 3 and up average) are not stated
 * anywhere in this tree and were chosen when the enum was rebuilt.
 */
public enum TripPerformanceStatus {
  GOOD(4.0f),
  AVERAGE(3.0f),
  POOR(Float.NEGATIVE_INFINITY);

  private final float minimumScore;

  TripPerformanceStatus(float minimumScore) {
    this.minimumScore = minimumScore;
  }

  /** The first grade whose minimum the score reaches; null for a null score. */
  public static TripPerformanceStatus getTripPerformanceStatusOnBasisOfScore(Float score) {
    if (score == null) {
      return null;
    }
    for (TripPerformanceStatus status : values()) {
      if (score >= status.minimumScore) {
        return status;
      }
    }
    return POOR;
  }
}
