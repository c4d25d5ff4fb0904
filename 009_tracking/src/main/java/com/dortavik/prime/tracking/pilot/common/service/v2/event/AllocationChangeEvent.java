/*
 * Event keyed by a vntId, with a fixed execution delay exposed through a static getter. There is
 * no no-args constructor; the package-private all-args constructor carries ConstructorProperties
 * so that tools such as Jackson can bind "vntId" to it.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.event;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE,
    onConstructor = @__(@ConstructorProperties({"vntId"})))
@ToString
public class AllocationChangeEvent extends AbstractEvent {

  private static final long serialVersionUID = -257833142890025007L;

  private Long vntId;

  // 10000 ms, which is ten seconds; it is static, so every instance shares it.
  private static Long EXECUTION_DELAY_IN_MILLIS = 10000L;

  public static Long getExecutionDelayInMillis() {
    return EXECUTION_DELAY_IN_MILLIS;
  }

  @Override
  public String getKey() {
    // Goes through the getter; a null vntId throws NullPointerException.
    return getVntId().toString();
  }
}
