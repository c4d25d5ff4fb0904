/*
 * Holds a Joda time window and a start node given by id, code and NodeType, as a Serializable
 * value with Lombok accessors and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TripFilterDto implements Serializable {
    DateTime startTime;
    DateTime endTime;
    Long startNodeId;
    String startNodeCode;
    NodeType nodeType;
}
