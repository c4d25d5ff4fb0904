/*
 * Summarises a policy for display by keyword, id, name, subtitle, icon URL and enrollment status.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.engagement.ContentKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.PolicyEnrollmentStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.Policy;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"keyword", "policyId", "name", "subtitle",
        "iconUrl", "enrollmentStatus"})))
public class PolicyDTO {

    ContentKeyword keyword;
    Long policyId;
    String name;
    String subtitle;
    String iconUrl;
    PolicyEnrollmentStatus enrollmentStatus;

    // Copies the five display fields from the Policy entity. enrollmentStatus is not taken from it
    // and stays null until it is set through the setter, so any caller that shows enrollment must
    // fill it in separately.
    public PolicyDTO(Policy policy){
        keyword = policy.getKeyword();
        policyId = policy.getPolicyId();
        name = policy.getName();
        subtitle = policy.getSubtitle();
        iconUrl = policy.getIconUrl();
    }
}
