/*
 * Holds the preferences for one client business type. It has a common map from Long keys to
 * NodeDto, plus a per-client map whose String keys each lead to their own Long-to-NodeDto map.
 * Getters and setters pass the same map objects in and out without copying.
 */
package com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class ClientBusinessPreferenceDTO {
    Map<Long,NodeDto> clientCommonPreference;
    /**
     * Lookups here take two steps, the String key first and then the Long key. A String key with
     * no entry makes get return null, not an empty map.
     */
    Map<String, Map<Long,NodeDto>> clientWisePreference;

    @Override
    public String toString() {
        return "ClientBusinessPreferenceDTO(" +
                "clientCommonPreference=" + clientCommonPreference +
                ", clientWisePreference=" + clientWisePreference +
                ')';
    }

    public Map<Long, NodeDto> getClientCommonPreference() {
        return clientCommonPreference;
    }

    public Map<String, Map<Long, NodeDto>> getClientWisePreference() {
        return clientWisePreference;
    }

    public void setClientCommonPreference(
            final Map<Long, NodeDto> clientCommonPreference) {
        this.clientCommonPreference = clientCommonPreference;
    }

    public void setClientWisePreference(
            final Map<String, Map<Long, NodeDto>> clientWisePreference) {
        this.clientWisePreference = clientWisePreference;
    }
}
