/*
 * Maps one line item of a payout in pilot_payout_component, linking it to a payout transaction, a
 * category and name, and the source row it was derived from through refTableName and refTableId.
 * Envers auditing keeps a revision history of changes to these rows. getAmountForCalc turns the
 * stored amount into a signed value from the category, and the DTO getters bundle the category,
 * name, amount and editability for callers.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ComponentDto;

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
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;

/**
 * Represents the various components that make up a payout
 */
@Entity
@Table(name = "pilot_payout_component")
@Getter
@Setter
@AllArgsConstructor
@Builder
@ToString
@Audited
public class PilotPayoutComponent extends AbstractEntity {

    private static final long serialVersionUID = 1654060144750L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Deprecated
    @Column(name = "pilot_payout_id")
    private Long pilotPayoutId;

    @Column(name = "pilot_payout_transaction_id")
    private Long payoutTransactionId;

    @Enumerated(EnumType.STRING)
    @Column(name = "component_category")
    private ComponentCategory componentCategory;

    @Enumerated(EnumType.STRING)
    @Column(name = "component_name")
    private ComponentName componentName;

    // Id of the row in the referenced table this entry was made from
    @Column(name = "ref_table_id")
    private Long refTableId;

    /**
     * Names the table that refTableId points into, and the two together identify the source row.
     */
    @Column(name = "ref_table_name")
    private String refTableName;

    @Column(name = "amount")
    private Double amount;

    // Tells which transaction balance should be used to deduct this entry
    @Deprecated
    @Enumerated(EnumType.STRING)
    @Column(name = "deduct_from_transaction")
    private PilotPayoutTransactionType deductFromTransaction;

    /**
     * This column is named imageUrl in camel case, unlike the snake_case columns around it, so the
     * mapping must keep that exact spelling.
     */
    @Column(name = "imageUrl")
    private String imageUrl;

    @Column(name = "description")
    private String description;

    @Column(name = "comments")
    private String comments;

    @Column(name = "approved_by")
    private Long approvedBy;

    /**
     * Returns the amount negated when the category is not an add component, and unchanged
     * otherwise: an amount of 250.0 with a deducting category gives -250.0. Both componentCategory
     * and amount must be non-null, because the method call and the unboxing throw
     * NullPointerException otherwise.
     */
    public Double getAmountForCalc() {
        int multiplier = 1;
        if (!componentCategory.isAddComponent()) {
            multiplier = -1;
        }
        return multiplier * amount;
    }

    public CategoryDto getCategoryDto() {
        return new CategoryDto(componentCategory, componentName);
    }

    public ComponentDto getComponentDto() {
        // componentName must be non-null here because its editability is read directly.
        return new ComponentDto(amount, componentName.isEditable(), getCategoryDto());
    }

    public PilotPayoutComponent() {
        super();
    }
}
