package com.dortavik.prime.billing.entity.mongo;

import com.dortavik.prime.billing.enums.PodTriggerStatus;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A batch of journey ids whose POD fields are to be refreshed by vehicle tracking, with the state
 * of its sending.
 */
@Document(collection = "pod_trigger_list")
@Getter
@Setter
public class PodTriggerList {

  @Id
  private String id;

  @Field("journey_ids")
  private Set<Long> journeyIds = new HashSet<>();

  @Field("status")
  private PodTriggerStatus status;
}
