/*
 * Binary tree node: each node holds a string value and optional left and right child nodes, with
 * Lombok-generated accessors and builder.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.notification;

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
public class LogicNode {

  private String value;
  private LogicNode leftNode;
  private LogicNode rightNode;

}
