/*
 * Mutable pair of route and via strings, with Lombok generating both constructors, accessors and
 * toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class RouteViaMapDTO {

	private String route;
	private String via;
}
