/*
 * Maps rows of the pfn_tracking_v4 table, keeping a pfn's collection node, status, courier details
 * and dispatch data. Unlike the other tracking entities, its key is not generated, so every row is
 * written under an id chosen by the caller. Instances are built through the builder or the
 * all-args constructor.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.pod.PfnStatus;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "pfn_tracking_v4")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
    {"id",
        "collectionNodeId",
        "pfnStatus",
        "courierCompanyName",
        "courierId",
        "dispatchedTimestamp",
        "dispatchedBy"})))
@Builder
public class PfnTrackingMigration extends AbstractEntity {

  // No @GeneratedValue is declared, so the id must be set before persisting; a null id cannot be
  // inserted.
  @Id
  private Long id;

  // Declared non-null, so the collection node id must be set before the row is written.
  @Column(name = "collection_node_id", nullable = false)
  private Long collectionNodeId;

  // The field is named pfnStatus but maps to the status column. It is stored as the enum
  // constant's name, so renaming a PfnStatus constant stops existing rows from loading.
  @Column(name = "status", nullable = false)
  @Enumerated(value = EnumType.STRING)
  private PfnStatus pfnStatus;

  @Column(name = "courier_company_name")
  private String courierCompanyName;

  @Column(name = "courier_id")
  private String courierId;

  @Column(name = "dispatched_timestamp")
  private DateTime dispatchedTimestamp;

  // This column has no matching received_by column here, so only the dispatch side is kept.
  @Column(name = "dispatched_by")
  private String dispatchedBy;

}
