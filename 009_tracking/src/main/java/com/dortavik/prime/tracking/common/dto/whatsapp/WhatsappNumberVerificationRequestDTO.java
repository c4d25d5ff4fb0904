/*
 * Request body for checking a list of contact numbers, with blocking and force_check settings. It
 * is serialized in that key order, with null fields omitted.
 */
package com.dortavik.prime.tracking.common.dto.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
@JsonPropertyOrder({"blocking", "contacts", "force_check"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WhatsappNumberVerificationRequestDTO {

  @JsonProperty("blocking")
  private String blocking;

  @JsonProperty("contacts")
  private List<String> contacts;

  // A Boolean rather than boolean, so leaving it unset drops force_check from the JSON instead of
  // sending false.
  @JsonProperty("force_check")
  private Boolean forceCheck;

}
