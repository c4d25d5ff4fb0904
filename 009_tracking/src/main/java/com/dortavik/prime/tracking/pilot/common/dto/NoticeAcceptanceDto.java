/*
 * Holds one pilot's acceptance of a notice: who accepted, from which device, the notice text or
 * document, and when. Lombok generates the builder, the no-args and all-args constructors, and
 * each accessor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NoticeAcceptanceDto {

    /**
     * Kept as a BigInteger rather than a date type, so producers and consumers must agree on its
     * unit.
     */
    @Getter
    @Setter
    private BigInteger agreementDate;

    @Getter
    @Setter
    private String pilotFirstName;

    @Getter
    @Setter
    private String pilotLastName;

    @Getter
    @Setter
    private String noticeContent;

    @Getter
    @Setter
    private String noticeDocument;

    @Getter
    @Setter
    private BigInteger pilotNumber;

    @Getter
    @Setter
    private String pilotId;

    @Getter
    @Setter
    private String deviceType;

    @Getter
    @Setter
    private String email;

    @Getter
    @Setter
    private String pilotHomePs;

}
