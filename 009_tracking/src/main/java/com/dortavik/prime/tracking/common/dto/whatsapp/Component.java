/*
 * Describes one component of a message template, holding a type, a list of Parameter values, an
 * index and a sub type. It is built through the Lombok builder and written by Jackson in a fixed
 * key order, with null fields left out.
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
@JsonPropertyOrder({"type", "parameters", "index", "sub_type"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Component {

  @JsonProperty("type")
  private String type;

  @JsonProperty("parameters")
  private List<Parameter> parameters;

  // Being a primitive, index defaults to 0 and is never null, so the NON_NULL rule never drops it
  // from the JSON.
  @JsonProperty("index")
  private int index;

  @JsonProperty("sub_type")
  private String subType;

}
