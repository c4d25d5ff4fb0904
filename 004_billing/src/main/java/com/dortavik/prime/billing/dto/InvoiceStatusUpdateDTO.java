/*
 * Requests one TripBookStatus for a list of trip book ids; Lombok gives accessors, equality, and
 * all-args and no-args constructors.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.TripBookStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class InvoiceStatusUpdateDTO {

  private List<Long> tripBookIds;
  private TripBookStatus tripBookStatus;
}
