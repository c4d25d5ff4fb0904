/*
 * JPA entity for table child_split_custom_field, one row per named custom field value tied to a
 * trip book. The base class supplies the inherited columns. Lombok generates the accessors, both
 * constructors and a builder.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.enums.SplitCustomFieldType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Table(name = "child_split_custom_field")
@Entity
@Auditable
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ChildSplitCustomField extends BaseAuditableEntity {
  /**
   * Holds the trip book only as a plain id column, not a mapped association, so loading a row
   * never fetches the trip book.
   */
  @Column(name = "trip_book_id")
  private Long tripBookId;

  @Column(name = "field_name")
  private String fieldName;

  /**
   * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
   */
  @Column(name = "field_type")
  @Enumerated(value = EnumType.STRING)
  private SplitCustomFieldType fieldType;

  @Column(name = "field_value")
  private String fieldValue;

  /**
   * The Boolean wrapper allows null as well as true and false.
   */
  @Column(name = "is_split_basis")
  private Boolean isSplitBasis;
}
