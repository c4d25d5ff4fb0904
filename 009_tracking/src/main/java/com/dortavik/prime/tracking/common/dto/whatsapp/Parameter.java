/*
 * Carries one template parameter, its type with a text and a payload, written to JSON in the order
 * type, text, payload, with null fields omitted.
 */
package com.dortavik.prime.tracking.common.dto.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
@JsonPropertyOrder({"type", "text", "payload"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Parameter {

  @JsonProperty("type")
  private String type;

  @JsonProperty("text")
  private String text;

  @JsonProperty("payload")
  private String payload;

}
