/*
 * Serializable holder pairing a hub code with previous and next route strings, with the same
 * Lombok accessors and constructors as the hub variant.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PrevNextPitstopRouteDTO implements Serializable {

	private static final long serialVersionUID = 9055580022430984642L;

	private String hubCode;

	private String prevHubRoute;
  
	private String nextHubRoute;
}
