/*
 * Maps rows of pod_document_tracking_v2 to a Lombok-built JPA entity that extends AbstractEntity.
 * It shares the pod tracking id, document URL and name, upload time and comments columns with
 * PodImageTrackingNew. Where that entity has a status enum, this one records the collection node,
 * the client warehouses and a rejected flag.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "pod_document_tracking_v2")
public class PodImageTrackingOld extends AbstractEntity {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pod_tracking_id")
  private Long podTrackingId;

  /**
   * Several ids are held in one string column, and nothing in this class splits them apart.
   */
  @Column(name = "client_warehouse_ids")
  private String clientWarehouseIds;

  @Column(name = "collection_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType collectionNodeType;

  @Column(name = "collection_node_id")
  private Long collectionNodeId;

  @Column(name = "document_url")
  private String documentURL;

  @Column(name = "document_name")
  private String documentName;

  @Column(name = "uploaded_timestamp")
  private DateTime uploadedTimestamp;

  @Column(name = "rejected")
  private Boolean rejected;

  @Column(name = "comments")
  private String comments;
}
