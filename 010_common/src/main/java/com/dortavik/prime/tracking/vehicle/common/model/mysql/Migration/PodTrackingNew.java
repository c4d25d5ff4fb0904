/*
 * Maps one row of the pod_tracking_v4 table to an object holding a journey's identity (type, id,
 * trip code, vehicle, segment, client), the timestamps for mapping completion, approval and PFN
 * creation, and audit columns. Lombok generates the accessors, a builder and both constructors.
 * JPA uses the no-argument constructor to build objects from rows. The builder goes through the
 * all-argument constructor, and any field it is not given stays null.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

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
import org.hibernate.annotations.OptimisticLock;
import org.joda.time.DateTime;

@Getter
@Setter
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "pod_tracking_v4")
public class PodTrackingNew {

    /**
     * No generator is declared, so each instance must be given its id before it is saved.
     */
    @Id
    private Long id;

    @Column(name = "journey_type")
    @Enumerated(EnumType.STRING)
    private JourneyType journeyType;

    @Column(name = "journey_id")
    private Long journeyId;

    @Column(name = "trip_code")
    private String tripCode;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    @Column(name = "segment")
    @Enumerated(EnumType.STRING)
    private ClientBusinessType segment;

    @Column(name = "client_code")
    private String clientCode;

    @Column(name = "mapping_complete_timestamp")
    private DateTime mappingCompleteTimestamp;

    @Column(name = "complete_approval_timestamp")
    private DateTime completeApprovalTimestamp;

    @Column(name = "pfn_id")
    private Long pfnId;

    /**
     * The field name differs from the column name: this value is read from and written to
     * pfn_creation_timestamp.
     */
    @Column(name = "pfn_creation_timestamp")
    private DateTime pfnDispatchTimestamp;

    @Column(nullable = false, name = "created_timestamp")
    protected DateTime createdTimestamp;

    /**
     * Excluded from optimistic locking, so when only this field changes, Hibernate does not count
     * the update as a versioned modification.
     */
    @Column(nullable = false, name = "last_updated_timestamp")
    @OptimisticLock(excluded = true)
    protected DateTime lastUpdatedTimestamp;

    @Column(name = "created_by")
    protected Long createdBy;

    @Column(name = "last_updated_by")
    @OptimisticLock(excluded = true)
    protected Long lastUpdatedBy;

    @Column(nullable = false, name = "is_active")
    protected Boolean isActive;
}
