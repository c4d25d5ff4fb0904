/*
 * Holds the query for a page of expense log entries: pilot, end time stamp, page number, result
 * size and statement type, built through the builder since the constructor is package-private.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.app.ExpenseLogStatementType;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__({@ConstructorProperties({"endTimeStamp","pilotId", "pageNumber", "resultSize",
    "expenseLogStatementType"})}))
public class ExpenseLogRequestDto {

  private Long endTimeStamp;

  private Long pilotId;

  private Integer pageNumber;

  private Integer resultSize;

  private ExpenseLogStatementType expenseLogStatementType;

}
