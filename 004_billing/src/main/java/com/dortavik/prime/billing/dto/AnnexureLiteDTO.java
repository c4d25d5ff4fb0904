package com.dortavik.prime.billing.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Lightweight DTO holding the summary details of an annexure.
 *
 */
@Getter
@Setter
public class AnnexureLiteDTO {

  /**
   * Lombok accessors are isCustom() and setCustom(), the same as in AnnexureDTO.
   */
  private boolean isCustom = false;

  private String name;

  private String code;

  /**
   * Named createdTimestamp here but created in AnnexureDTO.
   */
  private Long createdTimestamp;
}
