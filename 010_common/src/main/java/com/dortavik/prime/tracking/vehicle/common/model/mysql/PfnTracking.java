/*
 * JPA entity for table pfn_tracking_v4 that links a collection node and a status to optional
 * courier, dispatch and from/to location details. Lombok generates the accessors, both
 * constructors and a builder.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.pod.PfnStatus;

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
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.DateTime;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
@Table(name = "pfn_tracking_v4")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PfnTracking extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "collection_node_id", nullable = false)
  private Long collectionNodeId;

  @Column(name = "status", nullable = false)
  @Enumerated(EnumType.STRING)
  private PfnStatus pfnStatus;

  @Column(name = "courier_company_name")
  private String courierCompanyName;

  @Column(name = "courier_id")
  private String courierId;

  @Column(name = "dispatched_timestamp")
  private DateTime dispatchedTimestamp;

  @Column(name = "dispatched_by")
  private String dispatchedBy;

  @Column(name = "from_location")
  private String fromLocation;

  @Column(name = "to_location")
  private String toLocation;

}
