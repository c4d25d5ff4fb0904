/*
 * Pairs a component category with a component name so that components sort by category calculation
 * priority first and by name calculation priority within the same category. Equality and hashing
 * use both fields together.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class CategoryDto implements Serializable, Comparable<CategoryDto> {

  private static final long serialVersionUID = 4329647832L;

  private ComponentCategory category;

  private ComponentName name;

  @Override
  public int compareTo(final CategoryDto o) {
    if (o.category.equals(this.category)) {
      // A subtraction of priorities gives the sign of the comparison. For example, priorities 3
      // and 1 give 2, which sorts this entry after the other one.
      return (this.name.getCalculationPriority() - o.name.getCalculationPriority());
    } else {
      return (this.category.getCalculationPriority() - o.category.getCalculationPriority());
    }
  }

  @Override
  public int hashCode() {
    // The hash is built from the enum constant names rather than from the enums themselves, whose
    // hashCode is identity-based, so the value stays the same across JVM runs.
    return new HashCodeBuilder(5, 7).append(category.name().toCharArray()).append(name.name().toCharArray())
        .hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof CategoryDto)) {
      return false;
    }
    final CategoryDto c = (CategoryDto) o;
    // This is consistent with hashCode, because both compare the same two fields.
    return category.equals(c.getCategory()) && name.equals(c.getName());
  }

  @Override
  public String toString() {
    return String.format("category: %s, name: %s", category, name);
  }

  @ConstructorProperties({ "category", "name" })
  public CategoryDto(final ComponentCategory category, final ComponentName name) {
    this.category = category;
    this.name = name;
  }

  public ComponentCategory getCategory() {
    return category;
  }

  public ComponentName getName() {
    return name;
  }
}
