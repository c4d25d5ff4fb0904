/*
 * Built only through its builder, pairing reason lists grouped by expense type with a display
 * message.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ExpenseType;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class ExpenseReasonMapAndMessage {

    private Map<ExpenseType, List<String>> expenseReasonMap;

    private String displayMessage;
}
