/*
 * Builds the nested screen content shown to the signed-in pilot for a policy or one of its
 * benefits, localised to the requested language. Base rows are always read in English and define
 * the structure and order. Rows in the requested language, matched by content id, supply the text.
 * Root rows (no parent) are sorted by sequence and expanded depth-first into a DTO tree. Leaf rows
 * may instead be filled from their keyword, either with the policy's benefit list (with the
 * pilot's location substituted) or with the pilot's registered family members. Each node's next
 * screen is then set from its keyword.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PolicyContentDTO;
import com.dortavik.prime.tracking.pilot.common.enums.Relation;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ContentKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ScreenType;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ViewType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyBenefits;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyContent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyNominee;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement.PolicyContentRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PolicyBenefitsService;
import com.dortavik.prime.tracking.pilot.common.service.app.PolicyContentService;
import com.dortavik.prime.tracking.pilot.common.service.app.PolicyNomineeService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class PolicyContentServiceImpl implements PolicyContentService {

  @Autowired PolicyContentRepository policyContentRepository;
  @Autowired PolicyBenefitsService policyBenefitsService;
  @Autowired PilotAppSessionService pilotAppSessionService;
  @Autowired PolicyNomineeService policyNomineeService;

  private static final String BOY_ICON_URL = "http://assets.example/pilot-app/ic_policy_registered_boy.png";
  private static final String GIRL_ICON_URL = "http://assets.example/pilot-app/ic_policy_registered_girl.png";
  private static final String SELF_ICON_URL = "http://assets.example/pilot-app/ic_policy_registered_self.png";
  private static final String WIFE_ICON_URL = "http://assets.example/pilot-app/ic_policy_registered_wife.png";
  private static final String SPOUSE_ICON_URL = "http://assets.example/pilot-app/ic_policy_registered_wife.png";

  @Override
  public List<PolicyContentDTO> getContentForPolicies(
      Long policyId, Long benefitId, String language) {
    User user;
    try {
      // An invalid access token yields an empty list instead of an exception, so callers cannot
      // tell it apart from a policy with no content.
      user = pilotAppSessionService.getSessionPilot();
    } catch (InvalidAccessTokenException e) {
      log.error("Error occurred while fetching policies {}", e);
      return new ArrayList<>();
    }
    // The pilot's current location later replaces the `${pitStop}` placeholder in benefit titles.
    final String homeHub = user.getCurrentLocation();

    List<PolicyContentDTO> policyContentDTOS = new ArrayList<>();

    // fetch all the contents from policies including the benefits, if fetching from benefits then
    // benefitId should not be null
    final List<PolicyContent> contents = getContentFromRepository(policyId, benefitId, "en");

    // fetch translated content for all contents in the structure
    final List<Long> contentIds =
        contents.stream().map(PolicyContent::getContentId).collect(Collectors.toList());

    // Translations are looked up by content id rather than row id, so a translated row stands in
    // for the English row that shares its content id.
    final List<PolicyContent> translatedContent =
        policyContentRepository.findByContentIdInAndLanguageAndIsActiveIsTrue(
            contentIds, language);
    // `Collectors.toMap` throws IllegalStateException if two active rows share a content id in the
    // requested language. Content with no translation is simply absent, and lookups return null.
    final Map<Long, PolicyContent> translatedContentMap =
        translatedContent
            .stream()
            .collect(Collectors.toMap(PolicyContent::getContentId, Function.identity()));

    // Fills `policyContentDTOS` in place with the root-level nodes and their nested children.
    convertPolicyContentToDTO(
        contents,
        policyContentDTOS,
        language,
        user.getEmpCode(),
        translatedContentMap,
        homeHub);

    return policyContentDTOS;
  }

  private List<PolicyContent> getContentFromRepository(
      Long policyId, Long benefitId, String language) {
    // A null policy id yields no content, and the method then returns an empty list.
    if (policyId == null) {
      return new ArrayList<>();
    }
    // Without a benefit id, only rows with a null benefit id are read, which are the policy-level
    // rows. With one, only that benefit's rows are read.
    if (benefitId == null) {
      return policyContentRepository.findByPolicyIdAndBenefitIdIsNullAndLanguageAndIsActiveIsTrue(
          policyId, language);
    } else {
      return policyContentRepository.findByPolicyIdAndBenefitIdAndLanguageAndIsActiveIsTrue(
          policyId, benefitId, language);
    }
  }

  private void convertPolicyContentToDTO(
      List<PolicyContent> policyContents,
      List<PolicyContentDTO> policyContentDTOS,
      String language,
      String userEmpCode,
      Map<Long, PolicyContent> translatedContentMap,
      String homeHub) {
    // Children are grouped by `parentContentId` and later looked up with the parent's row id
    // (`getId`), not its content id.
    final Map<Long, List<PolicyContent>> parentIdToContentMap =
        policyContents
            .stream()
            .filter(x -> x.getParentContentId() != null)
            .collect(Collectors.groupingBy(PolicyContent::getParentContentId));

    // Roots are ordered by ascending sequence. `Comparator.comparing` throws NullPointerException
    // if any root has a null sequence.
    final List<PolicyContent> initialContent =
        policyContents
            .stream()
            .filter(x -> x.getParentContentId() == null)
            .sorted(Comparator.comparing(PolicyContent::getSequence))
            .collect(Collectors.toList());

    createRecursiveContentStructure(
        initialContent,
        policyContentDTOS,
        parentIdToContentMap,
        language,
        userEmpCode,
        translatedContentMap,
        homeHub);
  }

  /**
   * Recurses depth-first, appending one DTO per row in list order. Each child list is sorted by
   * sequence in place before recursing. Parent links must form a tree, since a cycle would recurse
   * without end.
   */
  private void createRecursiveContentStructure(
      List<PolicyContent> policyContents,
      List<PolicyContentDTO> policyContentDTOS,
      Map<Long, List<PolicyContent>> parentIdToContentMap,
      String language,
      String userEmpCode,
      Map<Long, PolicyContent> translatedContentMap,
      String homeHub) {

    policyContents.forEach(
        policyContent -> {
          final PolicyContent translatedContent =
              translatedContentMap.get(policyContent.getContentId());

          PolicyContentDTO policyContentDTO =
              new PolicyContentDTO(policyContent, translatedContent);
          final List<PolicyContent> childContents =
              parentIdToContentMap.get(policyContent.getId());

          // Text is replaced only when the English row has content. When a translation row exists,
          // its content is used even if that content is null.
          if (policyContent.getContent() != null) {
            if (translatedContent != null) {
              policyContentDTO.setContent(translatedContent.getContent());
            } else {
              policyContentDTO.setContent(policyContent.getContent());
            }
          }

          // A row with children gets their nested DTOs. Only a childless row gets a keyword-driven
          // list, which may be null.
          if (!CollectionUtils.isEmpty(childContents)) {
            List<PolicyContentDTO> childContentDTOs = new ArrayList<>();
            childContents.sort(Comparator.comparing(PolicyContent::getSequence));
            createRecursiveContentStructure(
                childContents,
                childContentDTOs,
                parentIdToContentMap,
                language,
                userEmpCode,
                translatedContentMap,
                homeHub);
            policyContentDTO.setContentList(childContentDTOs);
          } else {
            policyContentDTO.setContentList(
                getContentFromContentKeyword(
                    policyContent.getKeyword(),
                    policyContent.getPolicyId(),
                    language,
                    userEmpCode,
                    homeHub));
          }
          // Applied after the children are built, so it can override a screen type set by the DTO
          // constructor.
          setNextScreenType(policyContentDTO);
          policyContentDTOS.add(policyContentDTO);
        });
  }

  private List<PolicyContentDTO> getContentFromContentKeyword(
      ContentKeyword contentKeyword,
      Long policyId,
      String language,
      String userEmpCode,
      String homeHub) {
    // The keyword must be non-null, because switching on a null enum throws NullPointerException.
    switch (contentKeyword) {
      case AROGYA_BENEFITS:
      case PMJJBY_BENEFITS:
      case PERF_BENEFITS:
      case ANANT_BENEFITS:
      case SHIKSHA_BENEFITS:
      case ASHIYANA_BENEFITS:
        return getBenefitSummary(policyId, language, homeHub);
      case AROGYA_FAMILY_MEMBERS:
        return getRegisteredMembers(policyId, userEmpCode, contentKeyword);
      // Keywords not listed leave `contentList` null rather than empty.
      default:
        return null;
    }
  }

  /**
   * The English benefit list decides membership and order, and the translated list only overrides
   * titles. Duplicate benefit ids in the requested language make `toMap` throw
   * IllegalStateException.
   */
  private List<PolicyContentDTO> getBenefitSummary(Long policyId, String language, String homeHub) {
    final List<PolicyBenefits> policyBenefits = policyBenefitsService.fetchPolicyBenefits(policyId,"en");
    final List<PolicyBenefits> translatedList = policyBenefitsService.fetchPolicyBenefits(policyId, language);
    final Map<Long, PolicyBenefits> translatedMap =
        translatedList.stream().collect(Collectors.toMap(PolicyBenefits::getBenefitId, Function.identity()));
    final List<PolicyContentDTO> policyContentDTOList = new ArrayList<>();

    policyBenefits.forEach(
        policyBenefit -> {
          final PolicyContentDTO policyContentDTO = new PolicyContentDTO(policyBenefit);
          if (translatedMap.get(policyBenefit.getBenefitId()) != null) {
            final PolicyBenefits translatedBenefit = translatedMap.get(policyBenefit.getBenefitId());
            policyContentDTO.setContent(translatedBenefit.getTitle());
          }
          // `String.replace` substitutes every literal `${pitStop}` with the pilot's location. It
          // needs both the content and `homeHub` to be non-null.
          final String updatedTitle = policyContentDTO.getContent().replace("${pitStop}", homeHub);
          policyContentDTO.setContent(updatedTitle);
          setNextScreenType(policyContentDTO);
          policyContentDTOList.add(policyContentDTO);
        });

    return policyContentDTOList;
  }

  /**
   * Produces one DTO per nominee for the pilot's employee code. Only AROGYA_FAMILY_MEMBERS builds
   * entries, so any other keyword returns an empty list.
   */
  private List<PolicyContentDTO> getRegisteredMembers(
      Long policyId, String userEmpCode, ContentKeyword keyword) {
    final List<PolicyNominee> nominees =
        policyNomineeService.fetchNomineeDetailsForPolicyAndUserId(policyId, userEmpCode);

    final List<PolicyContentDTO> policyContentDTOList = new ArrayList<>();
    nominees.forEach(
        nominee -> {
          switch (keyword) {
            case AROGYA_FAMILY_MEMBERS:
              // For a member entry, the content field holds the nominee's card URL and the title
              // holds the nominee's name.
              final PolicyContentDTO policyContentDTO =
                  PolicyContentDTO.builder()
                      .keyword(ContentKeyword.AROGYA_REGISTERED_MEMBER)
                      .content(nominee.getCardUrl())
                      .nextScreenType(ScreenType.MEDICAL_CARD)
                      .policyId(nominee.getPolicyId())
                      .title(nominee.getName())
                      .viewType(ViewType.BLOCK)
                      .build();
              // Sets MEDICAL_CARD again for AROGYA_REGISTERED_MEMBER, agreeing with the builder
              // value.
              setNextScreenType(policyContentDTO);
              setUrlForFamilyMembers(nominee.getRelation(), policyContentDTO);
              policyContentDTOList.add(policyContentDTO);
              break;
          }
        });
    return policyContentDTOList;
  }

  /**
   * SON, DAUGHTER, WIFE and SPOUSE get dedicated icons, with SPOUSE sharing the wife image. Any
   * other relation falls back to the self icon. A null relation throws NullPointerException from
   * the switch.
   */
  private void setUrlForFamilyMembers(
      final Relation relation, final PolicyContentDTO policyContentDTO) {
    switch (relation) {
      case SON:
        policyContentDTO.setUrl(BOY_ICON_URL);
        break;
      case DAUGHTER:
        policyContentDTO.setUrl(GIRL_ICON_URL);
        break;
      case WIFE:
        policyContentDTO.setUrl(WIFE_ICON_URL);
        break;
      case SPOUSE:
        policyContentDTO.setUrl(SPOUSE_ICON_URL);
        break;
      default:
        policyContentDTO.setUrl(SELF_ICON_URL);
        break;
    }
  }

  /**
   * Only the listed keywords change the screen type. Others keep the value already on the DTO,
   * since there is no default branch. A null keyword throws NullPointerException.
   */
  private void setNextScreenType(final PolicyContentDTO policyContentDTO) {
    switch (policyContentDTO.getKeyword()) {
      case AROGYA_HOSPITAL:
        policyContentDTO.setNextScreenType(ScreenType.NEARBY_SCREEN);
        break;
      case AROGYA_COVER:
        policyContentDTO.setNextScreenType(ScreenType.SPLIT_SCREEN);
        break;
      case AROGYA_REIMBURSEMENT:
      case PMJJBY_BENEFIT:
      case PMJSBY_BENEFIT:
        policyContentDTO.setNextScreenType(ScreenType.POLICY_BENEFIT_SCREEN);
        break;
      case AROGYA_REGISTERED_MEMBER:
        policyContentDTO.setNextScreenType(ScreenType.MEDICAL_CARD);
        break;
    }
  }
}
