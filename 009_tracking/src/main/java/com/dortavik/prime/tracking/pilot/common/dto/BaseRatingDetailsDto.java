/*
 * An empty rating-details base type with Lombok accessors, toString and a no-argument constructor;
 * it holds no fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class BaseRatingDetailsDto {

}
