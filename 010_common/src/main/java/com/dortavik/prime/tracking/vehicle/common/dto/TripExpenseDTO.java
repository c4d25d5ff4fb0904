/*
 * Carries one trip expense's type, approved, actual and cash amounts, vehicle type and notes as a
 * mutable bean. Lombok generates the getters, setters and no-argument constructor, while the
 * all-argument constructor is annotated so bean-aware libraries can bind properties to its
 * parameters by name.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ExpenseType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.beans.ConstructorProperties;

@Getter
@Setter
@NoArgsConstructor
public class TripExpenseDTO {

    private ExpenseType expenseType;
    private Double approvedAmount;
    private Double actualAmount;
    private Double approvedCashAmount;
    private String extraInformation;
    private VehicleType vehicleType;
    /**
     * The false default applies only to the no-argument constructor path.
     */
    private Boolean isApplicable = Boolean.FALSE;
    private String expenseName;
    private Boolean isFastTagEnabled;
    private String remarks;

    /**
     * These names must match the parameter order, or values bind to the wrong properties.
     */
    @ConstructorProperties({"expenseType", "approvedAmount", "actualAmount", "approvedCashAmount", "extraInformation",
            "vehicleType", "isApplicable", "expenseName", "isFastTagEnabled", "remarks"})
    public TripExpenseDTO(ExpenseType expenseType, Double approvedAmount, Double actualAmount,
            Double approvedCashAmount, String extraInformation, VehicleType vehicleType, Boolean isApplicable,
            String expenseName, Boolean isFastTagEnabled, String remarks) {
        this.expenseType = expenseType;
        this.approvedAmount = approvedAmount;
        this.actualAmount = actualAmount;
        this.approvedCashAmount = approvedCashAmount;
        this.extraInformation = extraInformation;
        this.vehicleType = vehicleType;
        // A null argument is stored unchanged, overriding the false default.
        this.isApplicable = isApplicable;
        this.expenseName = expenseName;
        this.isFastTagEnabled = isFastTagEnabled;
        this.remarks = remarks;
    }
}
