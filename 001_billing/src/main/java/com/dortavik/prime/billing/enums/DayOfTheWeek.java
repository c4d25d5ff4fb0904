package com.dortavik.prime.billing.enums;

/**
 * Days of the week numbered as Joda-Time's getDayOfWeek() gives them: Monday 1 ... Sunday 7.
 */
public enum DayOfTheWeek {
  MONDAY(1),
  TUESDAY(2),
  WEDNESDAY(3),
  THURSDAY(4),
  FRIDAY(5),
  SATURDAY(6),
  SUNDAY(7);

  private int value;

  DayOfTheWeek(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns null for a number outside 1..7.
   */
  public static DayOfTheWeek getDayByValue(int value) {
    for (DayOfTheWeek day : values()) {
      if (day.value == value) {
        return day;
      }
    }
    return null;
  }
}
