/*
 * MongoDB document linking a fuel node to a replacement node for an hour range, with an active
 * flag and audit fields; only getters exist, so values come from the constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mongo;

import java.beans.ConstructorProperties;

import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The index on nodeId then isActive also serves queries by nodeId alone.
 */
@CompoundIndex(def = "{'nodeId' : 1, 'isActive' : 1}", name = "node_is_active_idx")
@Getter
@Document(collection = "fuel_node_to_replacement_node")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "nodeId","replacementNodeId","startHour",
    "endHour","isActive","createdBy","createdDate","lastUpdatedDate"})))
@NoArgsConstructor
public class FuelNodeToReplacementNode {

  @Id
  private String id;

  // Lombok null-checks these five fields in the all-args constructor only.
  @NonNull
  private Long nodeId;

  @NonNull
  private Long replacementNodeId;

  @NonNull
  private Integer startHour;

  @NonNull
  private Integer endHour;

  @NonNull
  private Boolean isActive;

  private String createdBy;

  private Long createdDate;

  private Long lastUpdatedDate;

}
