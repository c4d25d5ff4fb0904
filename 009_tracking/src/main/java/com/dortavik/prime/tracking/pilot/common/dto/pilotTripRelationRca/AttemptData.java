/*
 * Mutable Lombok bean for one attempt record, with getters, setters, toString, a builder, and both
 * empty and all-field constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotTripRelationRca;

import java.beans.ConstructorProperties;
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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"attemptId", "alias", "generatedRows", "executionTimestamp"})))
@Builder
@NoArgsConstructor
public class AttemptData {

  private String attemptId;

  private String alias;

  private BigInteger generatedRows;

  private BigInteger executionTimestamp;
}
