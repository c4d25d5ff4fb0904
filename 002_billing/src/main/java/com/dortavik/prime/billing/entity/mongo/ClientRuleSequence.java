/*
 * Mongo document in client_rule_sequence, kept per client code and service type. It holds maps of
 * active and inactive rule keys to integers plus a next-sequence counter. Lombok @Data generates
 * the accessors, equals, hashCode and toString.
 */
package com.dortavik.prime.billing.entity.mongo;

import com.google.api.client.util.Maps;
import com.dortavik.cms.constants.ServiceType;

import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * The persistent class for the client_rule_sequence collection.
 *
 */
@Data
@Document(collection = "client_rule_sequence")
public class ClientRuleSequence{

  @Id
  private String id;

  @Field("client_code")
  private String clientCode;

  @Field("service_type")
  private ServiceType serviceType;

  /**
   * Both rule maps start empty rather than null on new instances, so entries can be put without a
   * null check.
   */
  @Field("active_rules")
  private Map<String, Integer> activeRules = Maps.newHashMap();

  @Field("inactive_rules")
  private Map<String, Integer> inactiveRules = Maps.newHashMap();

  /**
   * New instances start with sequence 1 and isActive true.
   */
  @Field("next_sequence")
  private Integer nextSequence = 1;

  @Field("is_active")
  private Boolean isActive = true;
}
