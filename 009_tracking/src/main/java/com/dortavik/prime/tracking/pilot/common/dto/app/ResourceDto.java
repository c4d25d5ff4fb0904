/*
 * Describes one resource as three strings: its display text, URL and type. Values come together
 * through the constructor, whose @ConstructorProperties names let bean-based mappers call it, or
 * singly through setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
@Setter
@Getter
public class ResourceDto {

  private String displayText;

  private String resourceUrl;

  private String resourceType;

  @ConstructorProperties({"displayText", "resourceUrl", "resourceType"})
  public ResourceDto(String displayText, String resourceUrl, String resourceType) {
    this.displayText = displayText;
    this.resourceUrl = resourceUrl;
    this.resourceType = resourceType;
  }
}
