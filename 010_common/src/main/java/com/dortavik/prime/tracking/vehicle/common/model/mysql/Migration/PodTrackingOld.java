/*
 * Maps one row of the pod_tracking_v3 table to an object holding a journey's identity, its POD
 * status, comments and reason, plus the members of AbstractEntity. Lombok generates accessors, a
 * builder and no-argument and all-argument constructors, as for the v4 entity.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.TripPodStatus;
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

@Getter
@Setter
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "pod_tracking_v3")
public class PodTrackingOld extends AbstractEntity {

    /**
     * The database assigns the id on insert, so a freshly built instance has a null id until the
     * row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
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

    /**
     * Stored as the constant's name rather than its ordinal, so renaming a TripPodStatus constant
     * leaves existing rows unreadable.
     */
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private TripPodStatus status;

    @Column(name = "segment")
    @Enumerated(EnumType.STRING)
    private ClientBusinessType segment;

    @Column(name = "comments")
    private String comments;

    @Column(name = "reason")
    private String reason;
}
