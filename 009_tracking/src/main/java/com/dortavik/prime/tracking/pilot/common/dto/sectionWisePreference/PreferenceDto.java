/*
 * Wraps a single Long-to-NodeDto map. The getter and setter pass the same map object through, and
 * toString prints the map's own string form, or null when no map has been set.
 */
package com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class PreferenceDto {
    Map<Long, NodeDto> preferenceList;

    public Map<Long, NodeDto> getPreferenceList() {
        return preferenceList;
    }

    public void setPreferenceList(
            final Map<Long, NodeDto> preferenceList) {
        this.preferenceList = preferenceList;
    }

    @Override
    public String toString() {
        return "PreferenceDto(" +
                "preferenceList=" + preferenceList +
                ')';
    }
}
