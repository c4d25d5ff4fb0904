/*
 * Declares profile lookups for users and pilots by id, phone number, employee code or hub, along
 * with paged duty lists and hub metadata. Each of the four hub-filtered list queries has a count
 * method with a matching name that takes the same hub id list.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.PilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotManagementMetadata;
import com.dortavik.prime.tracking.pilot.common.dto.PseProfileDTO;
import com.dortavik.prime.tracking.pilot.common.dto.UserInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.UserProfileDto;

import java.util.List;

/**
 * The user profile service, implemented by UserProfileServiceImpl.
 */
public interface UserProfileService {
  UserProfileDto fetchProfileWithUserId(Long userId, Boolean loadHistory, Long accessHubId);
  UserInfoDto getUserInfoByPhoneNumber(String phoneNumber);
  String fetchOnBoardingTypeForUser(Long userId);
  /**
   * Unlike the other paged queries, this one takes a start and an end bound rather than a start
   * and a count.
   */
  List<UserProfileDto> fetchProfilesStartsWithNameAndHubId(String nameSuffix, List<Long> hubIds, int start, int end);
  List<PilotDutyDto> fetchPilotDutyList(Long userId, int start, int count);
  List<UserProfileDto> fetchProfilesForEmpCode(String empCode);
  List<UserProfileDto> fetchProfilesAvailableAtHub(String qry, List<Long> hubIds, int start, int count);
  List<UserProfileDto> fetchProfilesLeaveAtHub(String qry, List<Long> hubIds, int start, int count);
  List<UserProfileDto> fetchProfilesParentHubButNotCurrentHub(String qry, List<Long> hubIds, int start, int count);
  List<UserProfileDto> fetchProfilesCurrentHubButNotParentHub(String qry, List<Long> hubIds, int start, int count);
  Long countAllProfilesForHub(List<Long> hubIds);
  /**
   * The count methods take no query string, so their totals cannot reflect the qry filter that the
   * matching list methods accept.
   */
  Long countProfilesAvailableAtHub(List<Long> hubIds);
  Long countProfilesLeaveAtHub(List<Long> hubIds);
  Long countProfilesParentHubButNotCurrentHub(List<Long> hubIds);
  Long countProfilesCurrentHubButNotParentHub(List<Long> hubIds);
  PilotManagementMetadata getMetadata(Long hubId);
  List<PseProfileDTO> fetchPseProfileListCurrentHubIn(Long pilotId);
}
