/*
 * Adds user lookups to the common UserService: by email, employee code, contact number, role and
 * home PS, hub, and pilot state. It also offers paged filter queries with matching counts, and
 * conversions to UserDto.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The user service, implemented by UserServiceImpl.
 */
public interface UserService extends com.dortavik.prime.tracking.common.service.UserService {
  User findByEmailId(String email);
  /**
   * Overloaded: a collection of codes returns a list, while a single code returns one User.
   */
  List<User> findByEmpCode(Collection<String> empCodes);
  User findByEmpCode(String empCode);
  List<User> findByActiveEmpCode(List<String> empCodeList);
  List<User> findLikeEmpCodeAndIgnoreActiveFlag(String empCode, Boolean ignoreIsActive);
  List<User> findByIdInIgnoreActiveFlag(List<Long> idList);
  List<User> findByCurrentLocationAndDesignation(String currentHub, String designation);
  User findByIdAndIsActive(Long userId);
  User findByIdAndVendorCodeAndIsActive(Long userId, String vendorCode);
  /**
   * start and end are int paging bounds; compare the filter methods below, which take a start and
   * a count instead.
   */
  List<User> findByNameSuffixWithAndHubId(String nameSuffix, List<Long> hubIds, int start, int end);
  List<User> findLikeEmpCode(String empCode);
  User findByEmpCodeLastDigits(String partialCode);
  User findByEmpCodeLastDigitsIgnoreIsActive(String partialCode);
  /**
   * The three filter queries differ only in which of the hub and state conditions is negated, per
   * their names. Each has a count method below that takes the same lists but no query string or
   * paging.
   */
  List<User> findByFiltersCurrentHubParentHubPilotStateIn(String qry, List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates, int start, int count);
  List<User> findByFiltersCurrentHubNotParentHubPilotStateIn(String qry, List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates, int start, int count);
  List<User> findByFiltersCurrentHubParentHubNotPilotStateIn(String qry, List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates, int start, int count);
  /**
   * The counts return Long, while the paged lists above take an int start and count.
   */
  Long countAllUsersCurrentHubParentHub(List<Long> hubIds);
  Long countByFiltersCurrentHubParentHubPilotStateIn(List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates);
  Long countByFiltersCurrentHubNotParentHubPilotStateIn(List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates);
  Long countByFiltersCurrentHubParentHubNotPilotStateIn(List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates);
  /**
   * Maps each found user's id to its User.
   */
  Map<Long, User> getUserMap(List<Long> userIds);
  List<User> findByRoleIgnoreIsActive(int roleId);
  List<User> findByIdInAndParentHubCodeAndIsActiveIsTrue(List<Long> availablePilotIds, String hubCode);
  List<User> findByIdInAndParentHubCodeIgnoreIsActive(List<Long> availablePilotIds, String hubCode, Boolean ignoreIsActive);
  UserDto getUserDtoByContactNumber(String contactNo);
  User getUserByContactNumber(String contactNo);
  /**
   * Compare findAllByRoleAndHomePs below, which has the same signature; only the name tells them
   * apart.
   */
  List<User> findByRoleAndHomePs(int role, String homePs);
  List<User> findAllByRoleAndHomePs(int role, String homePs);
  User findUserInfoByPhoneNumber(String contactNumber);
  List<User> findByRoleAndHomePsIn(int role, List<String> homePsList);
  List<UserDto> getUsersById(List<Long> userIdList);
  List<User> findByCurrentLocationAndEmpCode(String hubCode, String empCode);
  Map<Long, String> getUserIdListFromEmpCodeList(List<String> employeeCodeList);
  List<UserDto> findActivePilotsBySessionVendorCode();
  User getPrimaryPilotForLineHaulTrip(Long lhtId);
}
