/*
 * Describes a resource for the app, giving its link, its id and the user actions allowed on it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.UserAction;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"url", "resourceId", "userActions"
})))
@NoArgsConstructor
public class PilotAppResourceDto {

  private String url;
  private Long resourceId;
  // Stays null unless set, because the no-args constructor gives this field no default.
  private List<UserAction> userActions;
}
