/*
 * Answers user lookups for the tracking service, mostly by passing arguments straight to
 * UserRepository and choosing between active-only and all-user queries. A few methods add their
 * own logic: they drop null ids and return early on empty input, build id-to-user maps, normalise
 * contact numbers before querying, and turn missing results into PrimeException. Some methods
 * build on others, for example getUsersById goes through findByIdInAndIsActive, and getUserRole
 * goes through getUserDto and findById. The only instance state is the injected repository, so
 * calls need no particular order.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.WhatsappConstants;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UserRepository;
import com.dortavik.prime.tracking.pilot.common.service.UserService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired private UserRepository userRepository;

    @Override
    @Cacheable(
            value = "primeCache",
            key = "{#root.methodName, #email}",
            unless = "#result == null")
    public User findByEmailId(String email) {
        return userRepository.findTop1ByEmailAndIsActive(email, Boolean.TRUE);
    }

    @Override
    public List<User> findByEmpCode(Collection<String> empCodes) {
        return userRepository.findByEmpCodeIn(empCodes);
    }

    @Override
    public User findByEmpCode(String empCode) {
        return userRepository.findByEmpCode(empCode);
    }

    @Override
    public List<User> findByActiveEmpCode(List<String> empCodeList) {
        return userRepository.findByEmpCodeInAndIsActiveTrue(empCodeList);
    }

    @Override
    public List<User> findLikeEmpCodeAndIgnoreActiveFlag(
            String empCode, Boolean ignoreIsActive) {
        // The Boolean flag is unboxed here, so callers must pass a non-null value. With false, the
        // lookup goes through findLikeEmpCode, which uses the repository's default empCode match.
        if (ignoreIsActive) {
            return userRepository.findLikeEmpCodeAndIgnoreActiveFlag(empCode);
        }
        return findLikeEmpCode(empCode);
    }

    @Override
    public List<User> findByIdInIgnoreActiveFlag(List<Long> idList) {
        // findAllById returns only the ids that exist, whatever their active flag, so the result
        // can be shorter than idList.
        return userRepository.findAllById(idList);
    }

    @Override
    public List<User> findByIdInAndIsActive(List<Long> idList, Boolean isActive) {
        List<User> userList = new ArrayList<>();
        // A null list, an empty list, or a list holding only nulls never reaches the repository
        // and yields an empty ArrayList. Nulls are removed before the query, so the repository
        // only ever sees concrete ids.
        if (!CollectionUtils.isEmpty(idList)) {
            idList = idList.stream().filter(id -> null != id).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(idList)) {
                userList = userRepository.findAllByIdInAndIsActive(idList, isActive);
            }
        }
        return userList;
    }

    @Override
    public List<User> findByCurrentLocationAndDesignation(String currentHub, String designation) {
        return userRepository.findByCurrentLocationAndDesignationAndIsActive(
                currentHub, designation, Boolean.TRUE);
    }

    @Override
    public User findById(Long userId) {
        Optional<User> optionalUser = userRepository.findById(userId);
        // Turns the repository Optional into a nullable User, so callers such as getUserDto must
        // be ready for null when the id is unknown.
        return optionalUser.isPresent() ? optionalUser.get() : null;
    }

    @Override
    public User findByIdAndIsActive(Long userId){
        return userRepository.findByIdAndIsActiveIsTrue(userId);
    }

    @Override
    public User findByIdAndVendorCodeAndIsActive(Long userId, String vendorCode) {
        // Unlike the other single-user lookups, this one throws instead of returning null when the
        // id is not an active user with this vendor code.
        return userRepository.findByIdAndVendorCodeAndIsActiveIsTrue(userId, vendorCode)
                .orElseThrow(() -> new PrimeException("Pilot is not mapped to this vendor code {}", vendorCode));
    }

    @Override
    public List<User> findByNameSuffixWithAndHubId(
            String nameSuffix, List<Long> hubIds, int start, int end) {
        // With no hub filter the search falls back to active users whose first name starts with
        // nameSuffix. Otherwise the hub-scoped repository query is used. start and end are passed
        // through unchanged in both cases.
        if (CollectionUtils.isEmpty(hubIds)) {
            return userRepository.findByFirstNameStartingWithAndIsActive(
                    nameSuffix, true, start, end);
        }
        return userRepository.findByCurrentLocationAndNameSuffix(nameSuffix, hubIds, start, end);
    }

    @Override
    public List<User> findLikeEmpCode(String empCode) {
        return userRepository.findLikeEmpCode(empCode);
    }

    @Override
    public User findByEmpCodeLastDigits(String partialCode) {
        return userRepository.findByEmpCodeLastDigits(partialCode);
    }

    @Override
    public User findByEmpCodeLastDigitsIgnoreIsActive(String partialCode) {
        return userRepository.findByEmpCodeLastDigitsIgnoreIsActive(partialCode);
    }

    /**
     * These three search methods share one argument list and call repository queries of the same
     * names. By those names they differ in which filter is negated: parent hub in one, pilot state
     * in another, and neither in the third. Paging values start and count are forwarded as given.
     */
    @Override
    public List<User> findByFiltersCurrentHubParentHubPilotStateIn(
            String qry,
            List<Long> nextAvailableHubIds,
            List<Long> parentHubIds,
            List<String> pilotStates,
            int start,
            int count) {
        return userRepository.findByFiltersCurrentHubParentHubPilotStateIn(
                qry, nextAvailableHubIds, parentHubIds, pilotStates, start, count);
    }

    @Override
    public List<User> findByFiltersCurrentHubNotParentHubPilotStateIn(
            String qry,
            List<Long> nextAvailableHubIds,
            List<Long> parentHubIds,
            List<String> pilotStates,
            int start,
            int count) {
        return userRepository.findByFiltersCurrentHubNotParentHubPilotStateIn(
                qry, nextAvailableHubIds, parentHubIds, pilotStates, start, count);
    }

    @Override
    public List<User> findByFiltersCurrentHubParentHubNotPilotStateIn(
            String qry,
            List<Long> nextAvailableHubIds,
            List<Long> parentHubIds,
            List<String> pilotStates,
            int start,
            int count) {
        return userRepository.findByFiltersCurrentHubParentHubNotPilotStateIn(
                qry, nextAvailableHubIds, parentHubIds, pilotStates, start, count);
    }

    @Override
    public Long countAllUsersCurrentHubParentHub(List<Long> hubIds) {
        // An empty or null hub list counts every user rather than returning zero.
        if (CollectionUtils.isEmpty(hubIds)) {
            return userRepository.countAllUsers();
        }
        return userRepository.countAllUsersCurrentHubParentHub(hubIds);
    }

    /**
     * The three count methods mirror the three search methods above with the same filters, so a
     * page total stays consistent with the list query of the same name.
     */
    @Override
    public Long countByFiltersCurrentHubParentHubPilotStateIn(
            List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates) {
        return userRepository.countByFiltersCurrentHubParentHubPilotStateIn(
                nextAvailableHubIds, parentHubIds, pilotStates);
    }

    @Override
    public Long countByFiltersCurrentHubNotParentHubPilotStateIn(
            List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates) {
        return userRepository.countByFiltersCurrentHubNotParentHubPilotStateIn(
                nextAvailableHubIds, parentHubIds, pilotStates);
    }

    @Override
    public Long countByFiltersCurrentHubParentHubNotPilotStateIn(
            List<Long> nextAvailableHubIds, List<Long> parentHubIds, List<String> pilotStates) {
        return userRepository.countByFiltersCurrentHubParentHubNotPilotStateIn(
                nextAvailableHubIds, parentHubIds, pilotStates);
    }

    @Override
    public Map<Long, User> getUserMap(List<Long> userIds) {

        // Nulls are removed first. If nothing usable remains, the method falls through to loading
        // all active users. For example, a list holding only null returns a map of every active
        // user, not an empty map.
        if (!CollectionUtils.isEmpty(userIds)) {
            userIds = userIds.stream().filter(x -> x != null).collect(Collectors.toList());
        }

        List<User> userList;

        if (CollectionUtils.isEmpty(userIds)) {
            userList = userRepository.findAllByIsActive(true);
        } else {
            userList = userRepository.findAllByIdInAndIsActive(userIds, Boolean.TRUE);
        }

        Map<Long, User> userMap = new HashMap<>();
        // The map is keyed by user id, so if the repository returned the same id twice the later
        // entry replaces the earlier one.
        if (!CollectionUtils.isEmpty(userList)) {
            userList.forEach(
                    user -> {
                        User user1 = userMap.put(user.getId(), user);
                    });
        }
        return userMap;
    }

    @Override
    public Map<Long, User> getUserMapIgnoreIsActive() {
        // Loads every user row regardless of the active flag and keys it by id; the result grows
        // with the whole user table.
        List<User> userList = userRepository.findAll();
        Map<Long, User> userMap = new HashMap<>();
        userList.forEach(
                user -> {
                    User user1 = userMap.put(user.getId(), user);
                });
        return userMap;
    }

    @Override
    public Map<Long, User> getUserMapIgnoreIsActive(List<Long> userIds) {
        List<User> userList = new ArrayList<>();
        Map<Long, User> userMap = new HashMap<>();
        // Unlike getUserMap, a null or empty id list gives an empty map here, not every user. Null
        // ids are dropped before delegating to findByIdInIgnoreActiveFlag.
        if (!CollectionUtils.isEmpty(userIds)) {
            userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
            userList = findByIdInIgnoreActiveFlag(userIds);
        }
        if (!CollectionUtils.isEmpty(userList)) {
            userList.forEach(
                    user -> {
                        User user1 = userMap.put(user.getId(), user);
                    });
        }
        return userMap;
    }

    @Override
    public List<User> findByRole(int roleId) {
        return userRepository.findByRoleAndIsActiveIsTrue(roleId);
    }

    @Override
    public List<User> findByRoleIgnoreIsActive(int roleId) {
        return userRepository.findByRole(roleId);
    }

    @Override
    public List<User> findByIdInAndParentHubCodeAndIsActiveIsTrue(
            List<Long> availablePilotIds, String hubCode) {
        // The hubCode argument is matched against the user's current location, and only active
        // users in availablePilotIds are returned.
        return userRepository.findByIdInAndCurrentLocationAndIsActiveIsTrue(
                availablePilotIds, hubCode);
    }

    @Override
    public List<User> findByIdInAndParentHubCodeIgnoreIsActive(
            List<Long> availablePilotIds, String hubCode, Boolean ignoreIsActive) {
        // An empty or null id list returns a new empty list before ignoreIsActive is unboxed, so
        // the flag may be null only in that case.
        if (CollectionUtils.isEmpty(availablePilotIds)) {
            return new ArrayList<>();
        }
        if (ignoreIsActive) {
            return userRepository.findByIdInAndCurrentLocation(availablePilotIds, hubCode);
        }
        return findByIdInAndParentHubCodeAndIsActiveIsTrue(availablePilotIds, hubCode);
    }

    @Override
    public UserDto getUserDtoByContactNumber(String contactNo) {
        User user = getUserByContactNumber(contactNo);
        // When no user matches, callers get an empty UserDto rather than null.
        if (user != null) {
            return new UserDto(user);
        }
        return new UserDto();
    }

    @Override
    public User getUserByContactNumber(String contactNo) {

        // removing surrounding white spaces and the country code from contact number
        contactNo = trimContactNumber(contactNo);

        log.info("Sanitized contact number: {}", contactNo);

        // The sanitised number is queried against all users without an active filter. When several
        // users share it, the first element returned by the repository is used.
        List<User> users = userRepository.findByContactNo(contactNo);
        if (CollectionUtils.isEmpty(users)) {
            log.info("No user found with number : " + contactNo);
            return null;
        }
        return users.get(0);
    }

    /**
     * The contact number must not be null, because trim is called on it directly. A leading "91"
     * is stripped only when the trimmed number is longer than the minimum length of a number
     * without country code, so a shorter number that merely starts with 91 is kept whole. A "+91"
     * prefix fails the first check because of the plus sign and is removed by the second. For
     * example, " +91" followed by ten digits becomes just those ten digits.
     */
    private String trimContactNumber(@NotNull String contactNumber) {
        contactNumber = contactNumber.trim();
        if (contactNumber.startsWith("91")
                && contactNumber.length()
                        > WhatsappConstants.MINIMUM_LENGTH_CONTACT_NUMBER_WITHOUT_COUNTRY_CODE.intValue()) {
            return contactNumber.substring(2);
        }
        if (contactNumber.startsWith("+91")) {
            return contactNumber.substring(3);
        }
        return contactNumber;
    }

    @Override
    public List<User> getUsersByEmailIdIn(List<String> emailIds) {
        return userRepository.findByEmailInAndIsActiveIsTrue(emailIds);
    }

    @Override
    public List<User> findByRoleAndHomePs(int role, String homePs) {
        // homePs is compared with the user's current location, and only active users with the
        // given role are returned. findAllByRoleAndHomePs below runs the same match without the
        // active filter.
        return userRepository.findByCurrentLocationAndRoleAndIsActive(homePs, role, true);
    }

    @Override
    public List<User> findAllByRoleAndHomePs(int role, String homePs) {
        return userRepository.findByCurrentLocationAndRole(homePs, role);
    }

    @Override
    public User findUserInfoByPhoneNumber(String contactNumber) {
        // Unlike getUserByContactNumber, the number is used exactly as passed, with no trimming or
        // country-code removal.
        return userRepository.findByContactNoAndIsActiveIsTrue(contactNumber);
    }

    @Override
    public List<User> findByRoleAndHomePsIn(int role, List<String> homePsList) {
        return userRepository.findByCurrentLocationInAndRoleAndIsActive(
                homePsList, role, Boolean.TRUE);
    }

    @Override
    public UserDto getUserDto(Long userId) {
        return new UserDto(findById(userId));
    }

    @Override
    public UserRole getUserRole(Long userId) {
        // The role comes from the DTO built from findById, so inactive users are included.
        // UserRole.OTHERS is returned only when the DTO reference is null.
        UserDto userDto = getUserDto(userId);
        if (userDto != null) {
            return userDto.getUserType();
        }
        return UserRole.OTHERS;
    }

    @Override
    public List<UserDto> getUsersById(List<Long> userIdList) {
        // Only active users are returned, and null ids are dropped by findByIdInAndIsActive. Ids
        // that match no active user simply have no entry in the result.
        List<User> users = findByIdInAndIsActive(userIdList, Boolean.TRUE);
        return users.stream().map(UserDto::new).collect(Collectors.toList());
    }

    @Override
    public List<User> findByCurrentLocationAndEmpCode(String hubCode, String empCode) {
        return userRepository.findByCurrentLocationAndEmpCode(hubCode, empCode);
    }

    @Override
    public Map<Long, String> getUserIdListFromEmpCodeList(List<String> employeeCodeList) {
        List<User> userList = findByActiveEmpCode(employeeCodeList);
        // Collectors.toMap throws IllegalStateException if two users share an id. Emp codes that
        // match no active user produce no entry.
        return userList.stream().collect(Collectors.toMap(User::getId, User::getEmpCode));
    }

    @Override
    public List<UserDto> findActivePilotsBySessionVendorCode() {
        // The vendor code comes from the current UserContext. If it is null, no query runs and an
        // empty list is returned. Otherwise only users who are active and flagged as primary pilot
        // for that vendor are converted to DTOs.
        return Optional.ofNullable(UserContext.current().getVendorCode())
                .map(vendorCode ->
                        userRepository.findByVendorCodeAndIsPrimaryPilotAndIsActive(
                                vendorCode, Boolean.TRUE, Boolean.TRUE)
                )
                .orElse(Collections.emptyList())
                .stream()
                .map(UserDto::new)
                .collect(Collectors.toList());
    }

    @Override
    public User getPrimaryPilotForLineHaulTrip(Long lhtId) {
        // A trip with no primary pilot raises PrimeException carrying the trip id instead of
        // returning null.
        return userRepository.getPrimaryPilotForLineHaulTrip(lhtId)
                .orElseThrow(() ->
                    new PrimeException("No primary pilot found for this trip: {}", lhtId));
    }
}
