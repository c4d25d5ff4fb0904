/*
 * Holds the figures used to rank one pilot's leave request against other requests, together with a
 * per-rule record of how that rank was reached. The three flag setters test the pilot's approved
 * leaves against the pending leave's start time. getScoreFromBooleanRules turns two of those flags
 * into a bit-weighted score, and getFinalLeavePriority packs that score above the FIFO rank. The
 * two state setters snapshot every priority rule's input as text, so the flags, duration and
 * timestamp should be set before they run.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.Unavailability;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityPriorityRule;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.predicates.unavailability.IsMaxAllowedLeavesAvailedInMonthPredicate;
import com.dortavik.prime.tracking.pilot.common.predicates.unavailability.IsNoLeaveAppliedInPast21DaysPredicate;
import com.dortavik.prime.tracking.pilot.common.predicates.unavailability.IsNoLeaveInCurrentMonthPredicate;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class UnavailabilityApprovalEngineObject {
  private Long pilotId;
  private Long pilotLeaveId;
  private Long approvalStatusUpdateTimestamp;
  private LeaveStatus status;
  private Long totalLeaveDuration;
  private Long leaveApplicationTimestamp;

  private Boolean isLeaveAppliedInMonth;
  private Boolean isLeaveAppliedInPast21Days;
  private Long fifoRank;
  private Boolean isMaxAllowedLeavesAvailedInMonth;
  private List<PriorityObject> initialPriorityState;
  private List<PriorityObject> finalPriorityState;

  /**
   * Copies only the pilot and leave ids; every flag, rank and timestamp stays null until set
   * separately.
   */
  public UnavailabilityApprovalEngineObject(final PilotLeave leave) {
    this.pilotId = leave.getPilotId();
    this.pilotLeaveId = leave.getId();
  }

  public void setIsMaxAllowedLeavesAvailedInMonth(
      DateTime pendingLeaveStartTime, List<PilotLeave> approvedLeaves, NodeDto nodeDto) {
    this.isMaxAllowedLeavesAvailedInMonth =
        new IsMaxAllowedLeavesAvailedInMonthPredicate(pendingLeaveStartTime, nodeDto)
            .test(approvedLeaves);
  }

  public void setIsLeaveAppliedInMonth(
      DateTime pendingLeaveStartTime, List<PilotLeave> approvedLeaves) {
    // Stored as the negation of the predicate's result over the approved leaves.
    this.isLeaveAppliedInMonth =
        !new IsNoLeaveInCurrentMonthPredicate(pendingLeaveStartTime).test(approvedLeaves);
  }

  public void setIsLeaveAppliedInPast21Days(
      DateTime pendingLeaveStartTime, List<PilotLeave> approvedLeaves) {
    this.isLeaveAppliedInPast21Days =
        !new IsNoLeaveAppliedInPast21DaysPredicate(pendingLeaveStartTime).test(approvedLeaves);
  }

  /**
   * Each rule contributes 2 to the power of its precedence order, but only when its flag is not
   * true; a null flag counts as false. Only RULE_A and RULE_B add anything. With precedence orders
   * 1 and 0 and both flags false, the score is 2 + 1 = 3.
   */
  public long getScoreFromBooleanRules() {
    long score = 0;
    for (UnavailabilityPriorityRule rule : UnavailabilityPriorityRule.values()) {
      switch (rule) {
        case RULE_A:
          score +=
              (long)
                  (Math.pow(2, rule.getPrecedenceOrder())
                      * ((isLeaveAppliedInMonth != null && isLeaveAppliedInMonth) ? 0 : 1));
          break;
        case RULE_B:
          score +=
              (long)
                  (Math.pow(2, rule.getPrecedenceOrder())
                      * ((isLeaveAppliedInPast21Days != null && isLeaveAppliedInPast21Days) ? 0 : 1));
          break;
        default:
          break;
      }
    }
    return score;
  }

  // The rule score occupies the bits above those needed for the FIFO rank within a bucket.
  public Long getFinalLeavePriority(int maxBucketSize) {
    // The number of bits needed for maxBucketSize, rounded up. For example, 5 gives log2 ≈ 2.32,
    // which rounds up to 3, and 1 gives 0.
    int i = (int) Math.ceil(Math.log(maxBucketSize) / Math.log(2));
    // The +1 keeps even a zero score at or above 2^i. For example, score 3 with i = 3 gives (4 <<
    // 3) = 32, plus fifoRank; fifoRank must be non-null here to unbox.
    return ((getScoreFromBooleanRules() + 1) << i) + fifoRank;
  }

  /**
   * Builds a fresh list with one entry per rule, in enum order, from the current field values.
   */
  public void setInitialPriorityState() {
    this.initialPriorityState = new ArrayList<>();
    for (UnavailabilityPriorityRule rule : UnavailabilityPriorityRule.values()) {
      PriorityObject object = new PriorityObject(rule, this);
      this.initialPriorityState.add(object);
    }
  }

  /**
   * Same construction as the initial state, so the two lists differ only if fields change between
   * the calls.
   */
  public void setFinalPriorityState() {
    this.finalPriorityState = new ArrayList<>();
    for (UnavailabilityPriorityRule rule : UnavailabilityPriorityRule.values()) {
      PriorityObject object = new PriorityObject(rule, this);
      this.finalPriorityState.add(object);
    }
  }

  /**
   * A non-static inner class, so each instance also keeps a reference to the enclosing object.
   */
  @Getter
  @Setter
  @ToString
  class PriorityObject {
    private String priorityRuleDescription;
    private String precedenceOrder;
    private String priorityCalculationInfo;

    public PriorityObject(
        UnavailabilityPriorityRule rule, UnavailabilityApprovalEngineObject approvalEngineObject) {
      this.precedenceOrder = rule.getPrecedenceOrder().toString();
      this.priorityRuleDescription = rule.getRule();
      switch (rule) {
        case RULE_A:
          this.priorityCalculationInfo =
              approvalEngineObject.getIsLeaveAppliedInMonth() == null
                  ? Boolean.FALSE.toString()
                  : approvalEngineObject.getIsLeaveAppliedInMonth().toString();
          break;
        case RULE_B:
          this.priorityCalculationInfo =
              approvalEngineObject.getIsLeaveAppliedInPast21Days() == null
                  ? Boolean.FALSE.toString()
                  : approvalEngineObject.getIsLeaveAppliedInPast21Days().toString();
          break;
        case RULE_C:
          // RULE_C and RULE_D call toString directly, so totalLeaveDuration and
          // leaveApplicationTimestamp must be set before either state setter runs.
          this.priorityCalculationInfo = approvalEngineObject.getTotalLeaveDuration().toString();
          break;
        case RULE_D:
          this.priorityCalculationInfo =
              approvalEngineObject.getLeaveApplicationTimestamp().toString();
          break;
        default:
          break;
      }
    }
  }
}
