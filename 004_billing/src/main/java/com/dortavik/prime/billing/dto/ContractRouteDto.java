/*
 * Holds four string attributes of a contract route, which are written through Lombok setters or
 * the builder and read through the hand-written getters.
 */
package com.dortavik.prime.billing.dto;

import lombok.Builder;
import lombok.Setter;

/**
 * With no constructor annotation, the builder's generated constructor is the only way to create an
 * instance.
 */
@Setter
@Builder
public class ContractRouteDto {
    private String contractRoute;
    private String routeType;
    private String freightType;
    private String chargeBasis;

    public String getContractRoute() { return contractRoute; }

    public String getRouteType() {
        return routeType;
    }

    public String getFreightType() {
        return freightType;
    }

    public String getChargeBasis() {
        return chargeBasis;
    }
}
