/*
 * Carries a driving behaviour value with a tip and a title for the app. It is built through the
 * Lombok builder, whose method names match the fields, such as drivingBehavior(...), so renaming a
 * field renames its builder method too.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The generated toString prints all three fields.
 */
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DrivingBehaviourAppDto {
  private String drivingBehavior;
  private String tip;
  private String title;

  public String getDrivingBehavior() {
    return drivingBehavior;
  }

  public String getTip() {
    return tip;
  }

  public String getTitle() {
    return title;
  }

  public void setDrivingBehavior(final String drivingBehavior) {
    this.drivingBehavior = drivingBehavior;
  }

  public void setTip(final String tip) {
    this.tip = tip;
  }

  public void setTitle(final String title) {
    this.title = title;
  }
}
