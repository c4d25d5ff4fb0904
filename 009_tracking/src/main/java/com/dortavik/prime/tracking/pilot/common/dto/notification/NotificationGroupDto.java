/*
 * Carries a notification group: a name, a LogicNode condition tree beside a string named sqlLogic,
 * an active flag and creator and updater ids, with Lombok generating accessors, toString, a
 * builder and no-args and all-args constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dortavik.prime.tracking.pilot.common.enums.notification.PilotType;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.LogicNode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationGroupDto {

  private Long id;
  private String groupName;
  private LogicNode conditionsTree;
  private String sqlLogic;
  private Boolean isActive;
  private Long createdBy;
  private Long lastUpdatedBy;
  /**
   * Jackson leaves pilotType and vendorCodes out of serialized JSON when they are null.
   */
  @JsonInclude(NON_NULL)
  private PilotType pilotType;
  @JsonInclude(NON_NULL)
  private List<String> vendorCodes;

}
