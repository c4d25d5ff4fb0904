/*
 * Carries a request to debit a pilot's security amount: pilot code, amount, reason, comment and an
 * optional uploaded file. The @NotNull rules take effect only where a javax validator checks this
 * object.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.SecurityDebitReason;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PilotSecurityDebitDto {

    @NotNull
    private String pilotCode;

    @NotNull
    private Double debitAmount;

    /**
     * Bound to a SecurityDebitReason constant, whereas PilotSecurityDetailDto keeps the reason as
     * a String.
     */
    @NotNull
    private SecurityDebitReason debitReason;

    @NotNull
    private String debitComment;

    private MultipartFile multipartFile;

}
