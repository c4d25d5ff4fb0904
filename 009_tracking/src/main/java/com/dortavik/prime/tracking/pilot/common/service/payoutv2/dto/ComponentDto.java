package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One payout component as shown in transaction lists and reports: signed amount (deductions
 * negative), whether it may be edited, and its category and name.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ComponentDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private Double amount;
  private Boolean isEditable;
  private CategoryDto category;
}
