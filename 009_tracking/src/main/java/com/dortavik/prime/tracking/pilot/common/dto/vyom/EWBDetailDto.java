/*
 * Holds the two parties, the item list, transport details keyed by Integer id and the total
 * taxable value of one bill. @Valid makes Bean Validation descend into fromUser and toUser, so a
 * null gstin in either user is rejected too. itemDetails and the transport map carry no @Valid, so
 * their contents are not checked.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class EWBDetailDto {

  @Valid
  @NotNull
  private EWBUserDto                                fromUser;

  @Valid
  @NotNull
  private EWBUserDto                                toUser;

  private Long                                      activeTransportationId;

  private List<EWayBillItemDetailDto>               itemDetails;

  private Map<Integer, EWayBillTransportationDetailDto> transportationIdToDetailMap;

  private Double                                    totalTaxableValue;
}
