/*
 * Package-private holder of a policy's id, title and blocker flag, built only inside this package.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.Getter;
import lombok.Setter;

class PolicyAcceptance {

    @Getter
    @Setter
    private Long policyId;

    @Getter
    @Setter
    private String policyTitle;

    /**
     * Because the field is a boxed Boolean, Lombok names its getter getIsBlocker.
     */
    @Getter
    @Setter
    private Boolean isBlocker;

    PolicyAcceptance(Long policyId, String policyTitle, Boolean isBlocker) {
        this.policyId = policyId;
        this.policyTitle = policyTitle;
        this.isBlocker = isBlocker;
    }

}
