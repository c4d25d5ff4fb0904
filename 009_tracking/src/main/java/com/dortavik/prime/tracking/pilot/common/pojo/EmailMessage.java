/*
 * Mutable holder for an email's to and cc recipient lists, subject and body, with Lombok
 * accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailMessage {

  private List<String> to;
  private List<String> cc;
  private String subject;
  private String body;

}
