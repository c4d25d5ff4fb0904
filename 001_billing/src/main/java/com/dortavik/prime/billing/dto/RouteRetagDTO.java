/*
 * Pairs a journey id with a contract route code; Lombok generates the accessors, a builder and
 * both constructors.
 */
package com.dortavik.prime.billing.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RouteRetagDTO {

    private Long journeyId;
    private String contractRouteCode;

}
