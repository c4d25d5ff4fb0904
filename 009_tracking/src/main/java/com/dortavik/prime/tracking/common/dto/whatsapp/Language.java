/*
 * Holds a template's language code and policy for Jackson to write as JSON, code first, leaving
 * out any field the builder left null.
 */
package com.dortavik.prime.tracking.common.dto.whatsapp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
@JsonPropertyOrder({"code", "policy"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Language {

  @JsonProperty("code")
  private String code;

  @JsonProperty("policy")
  private String policy;

}
