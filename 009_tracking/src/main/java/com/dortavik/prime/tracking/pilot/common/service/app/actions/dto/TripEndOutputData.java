/*
 * Trip-end action output: scrap-tyre notification text plus a flag telling whether that text is
 * shown, extending ActionBaseDto.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import java.beans.ConstructorProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The constructor and builder set only these two fields, while equality and toString also include
 * ActionBaseDto state.
 */
@Data
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"scrapTyreNotificationDisplayText", "isScrapTyreNotificationTextVisible"})))
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TripEndOutputData extends ActionBaseDto{
  private String scrapTyreNotificationDisplayText;
  private Boolean isScrapTyreNotificationTextVisible;
}
