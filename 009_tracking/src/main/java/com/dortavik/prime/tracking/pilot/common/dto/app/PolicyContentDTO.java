/*
 * Builds one item for a policy screen, either from a policy content row with an optional
 * translation or from a policy benefit row shown as a block. Items can nest through contentList.
 * The fields are package-private and are reached through the generated accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.engagement.ContentKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ScreenType;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ViewType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyBenefits;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyContent;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"viewType", "keyword", "policyId",
        "benefitId", "title", "url", "content", "nextScreenType", "contentList"})))
public class PolicyContentDTO {

    ViewType viewType;
    ContentKeyword keyword;
    Long policyId;
    Long benefitId;
    String title;
    String url;
    String content;
    ScreenType nextScreenType;
    List<PolicyContentDTO> contentList;

    // Fields other than title are always copied from the base content; content, nextScreenType and
    // contentList stay null.
    public PolicyContentDTO(PolicyContent policyContent, PolicyContent translatedContent) {
        viewType = policyContent.getViewType();
        keyword = policyContent.getKeyword();
        policyId = policyContent.getPolicyId();
        benefitId = policyContent.getBenefitId();
        // The translation is used only when it exists and has a non-empty title; a null
        // translation, a null title or a title of "" falls back to the base title.
        if(translatedContent != null && translatedContent.getTitle() != null && !translatedContent.getTitle().isEmpty())
            title = translatedContent.getTitle();
        else
            title = policyContent.getTitle();
        // The icon URL always comes from the base content and never from the translation.
        url = policyContent.getIconUrl();
    }

    public PolicyContentDTO(PolicyBenefits policyBenefits) {
        // Benefits always show as BLOCK, and the benefit's title goes into content, so title and
        // url stay null.
        viewType = ViewType.BLOCK;
        keyword = policyBenefits.getKeyword();
        policyId = policyBenefits.getPolicyId();
        benefitId = policyBenefits.getBenefitId();
        content = policyBenefits.getTitle();
    }


}
