/*
 * Read-only holder for a list of route sequence rules, a route of nodes and a client code; with no
 * setters or constructors, the package-private fields can only be set from this package or by
 * reflection.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.util.List;

public class SearchReplaceRouteDto {

    List<RouteSeqRuleDTO> ruleList;
    List<NodeDto> route;
    String clientCode;

    public List<RouteSeqRuleDTO> getRuleList() {
        return ruleList;
    }

    public List<NodeDto> getRoute() {
        return route;
    }

    public String getClientCode() {
        return clientCode;
    }
}
