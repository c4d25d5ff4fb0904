/*
 * Holds the counts and per-message results of an FCM send response. The snake_case field names
 * match the JSON keys, and results stays as untyped Objects.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class FCMResponseDTO {

	private Long multicast_id;
	private Integer success;
	private Integer failure;
	private Integer canonical_ids;
	private ArrayList<Object> results;
}
