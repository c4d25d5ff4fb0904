/*
 * Maps one Mongo document in the route_tag_history collection, recording for a journey id the
 * route tag source, the contract route code, and who created the entry and when. Lombok supplies
 * the builder, accessors, equals, hashCode and toString.
 */
package com.dortavik.prime.billing.entity.mongo;

import com.dortavik.prime.billing.enums.RouteTagSource;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * this is the audit table for all changes happening to route tag on the journey
 */
@Builder
@Data
@Document(collection = "route_tag_history")
public class RouteTagHistory {

  @Id
  private String id;

  @Field(value = "journey_id")
  private String journeyId;

  @Field(value = "route_tag_source")
  private RouteTagSource routeTagSource;

  @Field(value = "contract_route_code")
  private String contractRouteCode;

  @Field(value = "created_at")
  private Long createdAt;

  @Field(value = "created_by")
  private String createdBy;
}
