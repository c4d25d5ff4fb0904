/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

public class NodeEditResponseDto {
}
