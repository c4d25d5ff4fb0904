/*
 * JPA entity that maps one row of the pilot_payout_upload_component table, holding a single payout
 * component value for a pilot within a payout period and month, along with its reason, comments,
 * applied and mail times, and how it is deducted and paid. Every field has a setter. Lombok
 * generates the builder and the all-arguments constructor, and the no-arguments constructor lets
 * the persistence provider create instances.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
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
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_payout_upload_component")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PilotPayoutUploadComponent extends AbstractEntity {

    private static final long serialVersionUID = 1654060144758L;

    /**
     * The database assigns the key on insert through an identity column, so a builder-created
     * instance has a null id until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Setter
    private Long id;

    @Column(name = "period_id")
    @Setter
    private Long pilotPayoutPeriodId;

    @Column(name = "component_category")
    @Setter
    private ComponentCategory componentCategory;

    @Column(name = "component_name")
    @Setter
    private ComponentName componentName;

    @Column(name = "component_value")
    @Setter
    private Double componentValue;

    @Column(name = "reason")
    @Setter
    private String reason;

    @Column(name = "comments")
    @Setter
    private String comments;

    @Column(name = "applied_timestamp")
    @Setter
    private DateTime appliedOn;

    @Column(name = "pilot_id")
    @Setter
    private Long pilotId;

    @Column(name = "pilot_code")
    @Setter
    private String pilotCode;

    @Column(name = "month")
    @Setter
    private String month;

    @Column(name = "mail_timestamp")
    @Setter
    private DateTime mailDate;

    /**
     * This field and payoutType are stored by constant name, so renaming a constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "deduct_from_transaction")
    @Setter
    private PilotPayoutTransactionType deductFromTransaction;

    @Setter
    @Enumerated(EnumType.STRING)
    @Column(name = "payout_type")
    private PilotPayoutType payoutType;
}
