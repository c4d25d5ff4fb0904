/*
 * Sits at the top of a nested preference structure. It holds a section-wide map from Long keys to
 * NodeDto, plus one ClientBusinessPreferenceDTO per ClientBusinessType, each of which holds its
 * own common and per-client maps. A full lookup runs enum, then String key, then Long key.
 * Accessors store and return the map references unchanged.
 */
package com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class RuleDetailDTO {
    Map<Long,NodeDto> sectionCommonPreference;
    /**
     * Keyed by the ClientBusinessType enum. A type with no entry makes get return null rather than
     * an empty ClientBusinessPreferenceDTO.
     */
    Map<ClientBusinessType, ClientBusinessPreferenceDTO> clientBussinessPreferenceDTOs;

    public Map<Long, NodeDto> getSectionCommonPreference() {
        return sectionCommonPreference;
    }

    public Map<ClientBusinessType, ClientBusinessPreferenceDTO> getClientBussinessPreferenceDTOs() {
        return clientBussinessPreferenceDTOs;
    }

    public void setSectionCommonPreference(
            final Map<Long, NodeDto> sectionCommonPreference) {
        this.sectionCommonPreference = sectionCommonPreference;
    }

    public void setClientBussinessPreferenceDTOs(
            final Map<ClientBusinessType, ClientBusinessPreferenceDTO> clientBussinessPreferenceDTOs) {
        this.clientBussinessPreferenceDTOs = clientBussinessPreferenceDTOs;
    }

    @Override
    public String toString() {
        // Built by string concatenation, which calls each map's toString and through it
        // ClientBusinessPreferenceDTO.toString for every entry, so the whole nested structure
        // prints.
        return "RuleDetailDTO(" +
                "sectionCommonPreference=" + sectionCommonPreference +
                ", clientBussinessPreferenceDTOs=" + clientBussinessPreferenceDTOs +
                ')';
    }
}
