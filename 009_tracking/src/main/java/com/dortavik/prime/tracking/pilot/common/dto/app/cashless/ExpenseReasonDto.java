/*
 * Describes one expense reason: id, display name, type, icon URL and a suggested flag, built
 * either empty and filled by setters or through the named all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"expenseTypeId", "displayName",
    "expenseType", "iconUrl", "isSuggested"})}))
public class ExpenseReasonDto {
    private Long expenseTypeId;
    private String displayName;
    private String expenseType;
    private String iconUrl;
    private Boolean isSuggested;
}
