/*
 * One detention slab: an integer from/to range paired with a decimal rate, built through Lombok.
 */
package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder
public class DetentionSlabDto {

	/**
	 * The bounds are boxed, so either can be null when the builder leaves it unset.
	 */
	private Integer from;
	private Integer to;
	private BigDecimal rate;
}
