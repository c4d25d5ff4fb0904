/*
 * Pairs a MessageType with a string body. Lombok generates the accessors, toString, and an empty
 * and a full constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.MessageType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Message {

  private MessageType messageType;
  private String body;

}
