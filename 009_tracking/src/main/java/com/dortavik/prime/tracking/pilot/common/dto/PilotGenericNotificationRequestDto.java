/*
 * Request for a generic pilot notification under a named campaign, with a title, string parameters
 * and a sender reference; build it via the Lombok builder or constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
@Getter
@Setter
public class PilotGenericNotificationRequestDto {

  String campaignName;
  String notificationTitle;
  HashMap<String, String> parameters;
  String senderReferenceType;
  Long senderReferenceId;
}
