/*
 * Holds the docs service URL and password from vyom.docs.service.* properties. Lombok adds
 * accessors, constructors and toString over the two public fields.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class VyomDocsServiceConfig {
  @Value("${vyom.docs.service.url}")
  public String url;
  @Value("${vyom.docs.service.password}")
  public String password;
}
