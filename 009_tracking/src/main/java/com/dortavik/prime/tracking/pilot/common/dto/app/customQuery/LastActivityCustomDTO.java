/*
 * Carries one pilot's activity record, with ids held as BigInteger and node types as plain
 * strings; Lombok generates the builder, accessors, toString and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.customQuery;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class LastActivityCustomDTO {

  String pilotName;

  BigInteger pilotId;

  BigInteger startNodeId;

  String startNodeType;

  BigInteger endNodeId;

  String endNodeType;

  BigInteger activityId;

}
