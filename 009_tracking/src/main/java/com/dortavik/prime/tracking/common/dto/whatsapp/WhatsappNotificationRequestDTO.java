/*
 * Pairs a phone number with a Template as the payload of a notification request. Jackson writes
 * phoneNumber then payload, nests the template as its own object, and omits either one when it is
 * null.
 */
package com.dortavik.prime.tracking.common.dto.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
@JsonPropertyOrder({"phoneNumber", "payload"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WhatsappNotificationRequestDTO {

  @JsonProperty("phoneNumber")
  private String phoneNumber;

  @JsonProperty("payload")
  private Template payload;

}
