/*
 * Mutable generic box holding a single value of type T.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class EnumReference<T> {
    T val;
}
