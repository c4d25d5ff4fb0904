/*
 * Holds a notification's client, target phone numbers, message text and template. Lombok supplies
 * the builder, both constructors and the accessors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@JsonIgnoreProperties
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter @Setter
public class MessageNotifcationDto {

  private String client;
  private String[] phoneNumbers;
  private String message;
  private NotificationTemplate template;
}
