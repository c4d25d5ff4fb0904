/*
 * Data holder for one leave statistic with no logic; Lombok generates its getters, setters,
 * builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.prometheus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Builder
public class LeavePrometheusStat {
    private String node;
    private String windowStartTimestamp;
    private String pilotId;
    /**
     * Boxed, so hours stays null unless set.
     */
    private Double hours;
    private String leaveReason;
    private String leaveType;
}
