package com.dortavik.prime.billing.entity.mongo;

import com.dortavik.prime.billing.enums.ReplayContainerStatus;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * State of the replay listener container's last run (a single document): its status and its start
 * and end in epoch millis.
 */
@Document(collection = "replay_container_log")
@Getter
@Setter
public class ReplayContainerLog {

  @Id
  private String id;

  @Field("status")
  private ReplayContainerStatus status;

  @Field("start_timestamp")
  private Long startTimestamp;

  @Field("end_timestamp")
  private Long endTimestamp;
}
