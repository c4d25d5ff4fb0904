/*
 * Builds the template body of a notification from a namespace, a name, a Language and a list of
 * Component entries, which Jackson writes in that key order.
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
@JsonPropertyOrder({"namespace", "name", "language", "components"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Template {

  @JsonProperty("namespace")
  private String namespace;

  @JsonProperty("name")
  private String name;

  @JsonProperty("language")
  private Language language;

  // Lombok's builder does not use this initializer, so components stays null unless it is set on
  // the builder, and is then dropped from the JSON.
  @JsonProperty("components")
  private List<Component> components = null;

}
