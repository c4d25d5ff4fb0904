/*
 * Carries a named integer amount with flags, a redirection screen, activity detail and
 * sub-components; Lombok generates accessors, a builder and an all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class PilotAppComponentDto {
    private String name;
    private Integer amount;
    private boolean addComponent;
    /**
     * Lombok names this field's accessors isRedirectionToAnotherScreen and
     * setRedirectionToAnotherScreen.
     */
    private boolean isRedirectionToAnotherScreen;
    private String redirectionScreen;
    private PilotAppActivityDetailDto activityDetailDto;
    List<PilotAppSubComponentDto> subComponentList;
}
