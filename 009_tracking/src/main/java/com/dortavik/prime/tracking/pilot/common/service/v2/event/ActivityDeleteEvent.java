/*
 * Event that carries one activity id and uses it as its key, with Lombok-generated accessors,
 * constructors, builder and toString.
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
public class ActivityDeleteEvent extends AbstractEvent {

  private static final long serialVersionUID = -6822038559475903680L;

  private Long activityId;

  /**
   * The key is the id as text, so 42 gives "42"; a null id throws NullPointerException.
   */
  @Override
  public String getKey() {
    return activityId.toString();
  }
}
