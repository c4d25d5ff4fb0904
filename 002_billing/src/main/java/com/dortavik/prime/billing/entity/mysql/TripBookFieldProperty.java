/*
 * Entity for one row of trip_book_field_property: a named field in a section of a TripBook, with
 * flags for whether it is mandatory, applicable, available, filled and user-edited, plus its
 * property type. The lifecycle callback ties the owner asset id to the parent trip book's id, and
 * copy clones a row's values onto a new object under the same trip book.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.FieldPropertyType;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "trip_book_field_property")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Auditable
public class TripBookFieldProperty extends OwnerWiseAuditableEntity {

    /**
     * This many-to-one cascades persist, merge, refresh and detach up to the owning TripBook,
     * but not remove. JsonIgnore keeps the back-reference out of JSON, since TripBook lists these
     * properties.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
        CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name = "trip_book_id", nullable = false)
    @JsonIgnore
    private TripBook tripBook;

    @Column(name = "field_name")
    private String fieldName;

    @Column(name = "section")
    private String section;

    /**
     * Boolean wrappers, not primitives, so each flag can be null when unset as well as true or
     * false.
     */
    @Column(name = "is_mandatory")
    private Boolean isMandatory;

    @Column(name = "is_applicable")
    private Boolean isApplicable;

    @Column(name = "is_available")
    private Boolean isAvailable;

    @Column(name = "is_value_filled")
    private Boolean isValueFilled;

    @Column(name = "is_user_edited")
    private Boolean isUserEdited;

    /**
     * Stored as the enum constant's name, so renaming a FieldPropertyType constant leaves existing
     * rows unreadable.
     */
    @Column(name = "property_type")
    @Enumerated(EnumType.STRING)
    private FieldPropertyType propertyType;

    /**
     * Runs after each insert and each update, copying the TripBook id as a string into the
     * inherited owner asset id; it dereferences tripBook and its id, so both must be set by then
     * or the callback throws NullPointerException.
     */
    @PostPersist
    @PostUpdate
    void setOwnerAssetId() {
        setOwnerAssetId(this.tripBook.getId().toString());
    }

    /**
     * Builds a new instance with the same TripBook reference and the same values, flag for flag;
     * inherited fields are not passed to the builder, so the copy does not carry the source's
     * base-class state.
     */
    public static TripBookFieldProperty copy(TripBookFieldProperty tripBookFieldProperty) {
        return TripBookFieldProperty.builder().tripBook(tripBookFieldProperty.getTripBook())
            .fieldName(tripBookFieldProperty.getFieldName())
            .section(tripBookFieldProperty.getSection())
            .isMandatory(tripBookFieldProperty.getIsMandatory())
            .isApplicable(tripBookFieldProperty.getIsApplicable())
            .isAvailable(tripBookFieldProperty.getIsAvailable())
            .isValueFilled(tripBookFieldProperty.getIsValueFilled())
            .isUserEdited(tripBookFieldProperty.getIsUserEdited())
            .propertyType(tripBookFieldProperty.getPropertyType()).build();
    }
}
