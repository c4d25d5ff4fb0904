/*
 * Describes an emergency cash advance to a pilot: the target pilot's id and vehicle number, the
 * amount, the sender's id, both User records and remarks.
 */
package com.dortavik.prime.tracking.pilot.common.dto.cash;

import com.dortavik.prime.tracking.common.model.User;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class EmergencyAdvanceCashDTO {

  private Long toPilotId;

  private String toPilotIdVehicleNumber;

  private Double cashAmount;

  private Long fromUserId;
  private User fromUser;
  private User toUser;

  private String remarks;


}
