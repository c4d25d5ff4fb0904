/*
 * Maps the pilot_action table, where each row records one action of a user. A row holds the duty
 * and activity it belongs to, the action type, when and where it happened, the node involved, any
 * scanned text and the trigger source. The three enum columns are stored as constant names.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_action")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotAction extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  /**
   * IDENTITY means the database assigns the key on insert, so id stays null on a built object
   * until it has been persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_duty_id")
  private Long pilotDutyId;

  @Column(name = "pilot_activity_id")
  private Long pilotActivityId;

  @Column(name = "user_id")
  private Long userId;

  /**
   * Stored by constant name, so renaming a PilotDutyActionType constant leaves rows holding the
   * old name unable to load.
   */
  @Column(name = "action_type")
  @Enumerated(EnumType.STRING)
  private PilotDutyActionType actionType;

  @Column(name = "timestamp")
  private DateTime timestamp;

  @Column(name = "latitude")
  private Double latitude;

  @Column(name = "longitude")
  private Double longitude;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "scan_string")
  private String scanString;

  @Column(name = "source")
  @Enumerated(EnumType.STRING)
  private HistoryTriggerSource source;

}
