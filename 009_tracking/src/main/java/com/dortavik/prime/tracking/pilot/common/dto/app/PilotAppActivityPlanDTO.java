/*
 * Holds one stop of an activity plan: its position in the sequence, its location id, type and
 * status, and its in and out times.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
public class PilotAppActivityPlanDTO {
    private int sequence;
    private NodeStatus locationStatus;
    private Long locationId;
    private NodeType locationType;
    private DateTime inTime;
    private DateTime outTime;
    /**
     * Starts as an empty list, so readers see no contacts rather than null unless a setter passes
     * null.
     */
    private List<String> cwhPersonContacts = new ArrayList<>();
}
