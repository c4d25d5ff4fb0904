// Stand-in for the maker's athena utility library: the envelope of a published event (only the
// members this project calls); also the superclass of several subscribed event DTOs.
package com.dortavik.athena.utility.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Data
@NoArgsConstructor
public class BasePubSubDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;

  private String eventType;

  private DateTime eventTimestamp;

  /** The event payload, itself a JSON string. */
  private String message;
}
