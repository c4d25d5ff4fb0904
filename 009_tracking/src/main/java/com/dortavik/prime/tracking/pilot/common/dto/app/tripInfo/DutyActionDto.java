/*
 * Generic wrapper holding a single action payload of caller-chosen type T, with getters, setters
 * and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DutyActionDto<T> {

  private T actionData;

}
