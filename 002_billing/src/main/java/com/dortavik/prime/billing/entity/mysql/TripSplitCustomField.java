/*
 * Holds one client's custom field definition used when splitting trips, stored per service type,
 * and merges edits that arrive as a split custom field DTO. Name, type and split basis come from
 * the DTO, while the service type is always re-read from the current user context, so an update
 * also reassigns the row to the caller's business context.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.dto.tripbook.split.TripSplitCustomFieldsDto;
import com.dortavik.prime.billing.entity.mysql.base.BaseServiceSegregator;
import com.dortavik.prime.billing.enums.SplitCustomFieldType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Table(name = "trip_split_custom_field")
@Entity
@Builder
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class TripSplitCustomField extends BaseServiceSegregator {

  @Column(name = "client_code")
  String clientCode;

  @Column(name = "field_name")
  String fieldName;

  @Enumerated(EnumType.STRING)
  @Column(name = "field_type")
  SplitCustomFieldType fieldType;

  @Column(name = "split_basis")
  Boolean splitBasis;

  /**
   * Returns true when at least one of the four compared fields changed, so the caller can skip
   * saving otherwise; clientCode is never changed here.
   */
  public boolean update(TripSplitCustomFieldsDto tripSplitCustomFieldsDto) {
    boolean toBeUpdated = false;

    if (!this.fieldName.equals(tripSplitCustomFieldsDto.getFieldName())) {
      this.fieldName = tripSplitCustomFieldsDto.getFieldName();
      toBeUpdated = true;
    }
    if (!this.fieldType.equals(tripSplitCustomFieldsDto.getFieldType())) {
      this.fieldType = tripSplitCustomFieldsDto.getFieldType();
      toBeUpdated = true;
    }
    if (!this.splitBasis.equals(tripSplitCustomFieldsDto.getSplitBasis())) {
      this.splitBasis = tripSplitCustomFieldsDto.getSplitBasis();
      toBeUpdated = true;
    }
    // The business context name must match a ServiceType constant, or valueOf throws.
    if (!this.serviceType
        .equals(ServiceType.valueOf(UserContext.current().getBusinessContext().name()))) {
      this.serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());
      toBeUpdated = true;
    }

    return toBeUpdated;
  }
}
