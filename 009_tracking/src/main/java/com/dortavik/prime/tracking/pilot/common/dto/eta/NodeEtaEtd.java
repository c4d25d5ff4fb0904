/*
 * Mutable pair of arrival and departure times for a node, with getters and setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.eta;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class NodeEtaEtd {

  private DateTime nodeEta;

  private DateTime nodeEtd;

}
