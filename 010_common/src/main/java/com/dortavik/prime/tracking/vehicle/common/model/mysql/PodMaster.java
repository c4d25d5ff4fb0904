/*
 * Maps each pod_master row to an entity that ties a client id and journey type to a warehouse type
 * and a document type. The three enums are stored by constant name, and Lombok generates the
 * accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientDocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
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

@Entity
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "pod_master")
public class PodMaster extends AbstractEntity {

    /**
     * The database assigns the id on insert, so it stays null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "client_id")
    private Long clientId;

    @Column(name = "journey_type")
    @Enumerated(EnumType.STRING)
    private JourneyType journeyType;

    @Column(name = "client_warehouse_type")
    @Enumerated(EnumType.STRING)
    private ClientWarehouseType clientWarehouseType;

    @Column(name = "document_type")
    @Enumerated(EnumType.STRING)
    private ClientDocumentType clientDocumentType;

}
