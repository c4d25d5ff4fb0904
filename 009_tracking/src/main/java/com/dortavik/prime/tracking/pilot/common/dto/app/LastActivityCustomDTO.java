/*
 * Carries a pilot's most recent activity, with every identifier held as BigInteger and both node
 * types as raw strings, and with Lombok generating accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class LastActivityCustomDTO {

  String pilotName;

  BigInteger pilotId;

  BigInteger startNodeId;

  String startNodeType;

  BigInteger endNodeId;

  String endNodeType;

  BigInteger activityId;
}
