/*
 * Maps rows of the pfn_tracking table with a pfn's full life cycle: collection node, status,
 * courier, dispatch and receipt times and users, comments, the received document count and a
 * reason. The id is generated by the database on insert, and every other column may be null.
 * Instances come from the builder, the all-args constructor or setters.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.pod.PfnStatus;

import java.beans.ConstructorProperties;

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

@Entity
@Table(name = "pfn_tracking")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(
    onConstructor =
    @__(@ConstructorProperties(
        {
            "id",
            "collectionNodeId",
            "status",
            "courierCompanyName",
            "courierId",
            "dispatchedTimestamp",
            "receivedTimestamp",
            "dispatchedBy",
            "receivedBy",
            "comments",
            "receivedDocumentCount",
            "reason"
        })))
@Builder
public class PfnTrackingOld extends AbstractEntity {

  // IDENTITY leaves the id null on a new instance until the database assigns it during insert.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "collection_node_id")
  private Long collectionNodeId;

  // Stored as the PfnStatus constant name rather than its ordinal, so reordering constants is
  // harmless but renaming one breaks existing rows.
  @Column(name = "status")
  @Enumerated(value = EnumType.STRING)
  private PfnStatus status;

  @Column(name = "courier_company_name")
  private String courierCompanyName;

  @Column(name = "courier_id")
  private String courierId;

  @Column(name = "dispatched_timestamp")
  private DateTime dispatchedTimestamp;

  @Column(name = "received_timestamp")
  private DateTime receivedTimestamp;

  @Column(name = "dispatched_by")
  private String dispatchedBy;

  @Column(name = "received_by")
  private String receivedBy;

  @Column(name = "comments")
  private String comments;

  // Integer rather than int, so a row with no count loads as null instead of zero.
  @Column(name = "received_document_count")
  private Integer receivedDocumentCount;

  @Column(name = "reason")
  private String reason;
}
