/*
 * Mutable holder for one insured person's entry in a policy upload, with Lombok generating
 * accessors, toString, no-arg and all-args constructors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.policy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NomineeDetailsUploadDto {
    private String pilotCode;
    private String insuredName;
    private DateTime dob;
    private String insuredGender;
    private String relationship;
    private Double sumInsured;
    private String uhid;
    private String ecardURL;
}
