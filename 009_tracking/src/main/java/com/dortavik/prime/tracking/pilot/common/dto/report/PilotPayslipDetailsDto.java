/*
 * Mutable bean holding a user's id, doj, pancard and bank account numbers, built only through the
 * default constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class PilotPayslipDetailsDto {

    private Long userId;
    private DateTime doj;
    private String pancardNumber;
    private String bankAccountNumber;

}
