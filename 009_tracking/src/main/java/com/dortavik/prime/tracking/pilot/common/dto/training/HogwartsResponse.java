/*
 * Generic reply wrapper that pairs an int status, 0 after the no-args constructor, with a payload
 * of type T.
 */
package com.dortavik.prime.tracking.pilot.common.dto.training;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class HogwartsResponse<T> {

  private int status;
  private T data;

}
