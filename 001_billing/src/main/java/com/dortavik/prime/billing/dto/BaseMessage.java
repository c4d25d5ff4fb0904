package com.dortavik.prime.billing.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of every event payload put on a topic: which app sent it and when (epoch millis). The
 * producers stamp both just before serializing.
 */
@Getter
@Setter
public class BaseMessage {

  private String appId;

  private Long createdAt;
}
