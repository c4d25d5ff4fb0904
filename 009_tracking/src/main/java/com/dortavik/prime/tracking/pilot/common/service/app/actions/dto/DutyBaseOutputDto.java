/*
 * Common base for duty screen outputs; it adds no fields of its own.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import lombok.ToString;

@ToString
public class DutyBaseOutputDto extends ActionBaseDto {

}
