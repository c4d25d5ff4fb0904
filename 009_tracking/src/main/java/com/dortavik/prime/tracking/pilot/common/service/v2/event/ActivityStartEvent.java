/*
 * Event that pairs an activity id with a pilot id and combines the two into its key; Lombok
 * generates accessors, constructors and builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class ActivityStartEvent extends AbstractEvent {

  private static final long serialVersionUID = -6822038559475903680L;

  private Long activityId;

  private Long pilotId;

  /**
   * For activity 7 and pilot 3 the key is "7:3"; if either id is null this throws
   * NullPointerException.
   */
  @Override
  public String getKey() {
    return activityId.toString() + ":" + pilotId.toString();
  }
}
