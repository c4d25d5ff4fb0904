/*
 * Handover metadata holding a list of ticket details, built by a builder or the constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.TicketInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HandoverMetadata {

	private List<TicketInfo> ticketInfoList;
}
