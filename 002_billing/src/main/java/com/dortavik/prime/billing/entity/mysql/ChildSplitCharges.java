/*
 * Maps one row of the child_split_charges table to a JPA entity that holds, for a trip booking, a
 * set of charge components as BigDecimal ratio and charge pairs plus their totals. Lombok
 * generates the accessors, builder and both constructors at compile time, so the class body
 * carries only the column mappings.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.prime.billing.annotation.Auditable;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JPA needs the no-argument constructor to instantiate rows, while Lombok's builder needs the
 * all-arguments one; any field not set on the builder stays null.
 */
@Table(name = "child_split_charges")
@Entity
@Auditable
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ChildSplitCharges extends BaseAuditableEntity {

    /**
     * Stored as a plain Long column rather than a mapped association, so loading this entity never
     * fetches the booking it refers to.
     */
    @Column(name = "trip_book_id")
    private Long tripBookId;

    /**
     * The field and column names differ here (basicFreightRatio maps to freight_ratio), and
     * criteria queries must use the field name, not the column name.
     */
    @Column(name = "freight_ratio")
    private BigDecimal basicFreightRatio;

    @Column(name = "freight_charge")
    private BigDecimal basicFreightCharge;

    @Column(name = "fsc_ratio")
    private BigDecimal fscRatio;

    @Column(name = "fsc_charge")
    private BigDecimal fscCharge;

    @Column(name = "green_tax_ratio")
    private BigDecimal greenTaxRatio;

    @Column(name = "green_tax_charge")
    private BigDecimal greenTaxCharge;

    @Column(name = "incidental_ratio")
    private BigDecimal incidentalRatio;

    @Column(name = "incidental_charge")
    private BigDecimal incidentalCharge;

    @Column(name = "loading_unloading_ratio")
    private BigDecimal loadingUnloadingRatio;

    @Column(name = "loading_unloading_charge")
    private BigDecimal loadingUnloadingCharge;

    @Column(name = "multiple_pickup_delivery_ratio")
    private BigDecimal multiplePickupDeliveryRatio;

    @Column(name = "multiple_pickup_delivery_charge")
    private BigDecimal multiplePickupDeliveryCharge;

    @Column(name = "other_ratio")
    private BigDecimal otherRatio;

    @Column(name = "other_charge")
    private BigDecimal otherCharge;

    @Column(name = "detention_ratio")
    private BigDecimal detentionRatio;

    /**
     * This component and the four after it map only a ratio column, with no matching charge
     * column.
     */
    @Column(name = "no_entry_ratio")
    private BigDecimal noEntryRatio;

    @Column(name = "gvw_surcharge_ratio")
    private BigDecimal gvwSurchargeRatio;

    @Column(name = "tracking_charge_ratio")
    private BigDecimal trackingChargesRatio;

    @Column(name = "business_development_surcharge_ratio")
    private BigDecimal businessDevelopmentSurchargeRatio;

    @Column(name = "document_handling_charge_ratio")
    private BigDecimal documentHandlingChargesRatio;

    @Column(name = "detention_charge")
    private BigDecimal detentionCharge;

    @Column(name = "total_ratio")
    private BigDecimal totalRatio;

    @Column(name = "total_charge")
    private BigDecimal totalCharge;
}
