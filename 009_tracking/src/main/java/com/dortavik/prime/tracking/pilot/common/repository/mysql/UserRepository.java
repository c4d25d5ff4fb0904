/*
 * Queries User rows, mostly pilots whose designation is 'Driver', by employee code, contact
 * details, role, location and name. Native queries read the User table directly, and several of
 * them join pilot_states to filter on a pilot's next available node, parent hub and state. Paged
 * native searches take offSet and pageSize as separate int arguments that bind to OFFSET and
 * LIMIT. The count queries read only pilot_states and apply the same hub and state filters without
 * the name or designation conditions.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.common.model.User;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {

    User findByIdAndIsActiveIsTrue(Long id);

    List<User> findByCurrentLocationAndDesignationAndIsActive(String currentLocation, String designation, Boolean isActive);

    /**
     * Exact emp_code match among active users; returns null when none match and fails when several
     * do.
     */
    @Query(value = "select * from User where emp_code = ?1 and is_active = 1", nativeQuery = true)
    User findByEmpCode(String empCode);

    List<User> findByEmpCodeIn(Collection<String> empCodes);

    List<User> findByEmpCodeInAndIsActiveTrue(Collection<String> empCodes);

    User findTop1ByEmailAndIsActive(String email, Boolean isActive);

    List<User> findByEmailInAndIsActiveIsTrue(List<String> emails);

    /**
     * Joins each user to access_token, so a user holding several unexpired active tokens appears
     * once per token. The role argument is compared with designation, not with the role column.
     */
    @Query(value = "select u.* from User as u "
        + "inner join access_token as a on a.user_id = u.id  where u.designation = ?1 and "
        + "a.expiry_timestamp > ?2 and a.is_active = 1", nativeQuery = true)
    List<User> findAllUsersWithActiveAccessToken(String role, Long expiryTimeStamp);

    /**
     * Native form that binds the active flag as a parameter, so passing false returns only
     * inactive users.
     */
    @Query(value = "select * from User where id in (?1) and is_active = ?2", nativeQuery = true)
    List<User> findAllByIdInAndIsActive(List<Long> ids, Boolean isActive);

    List<User> findByCurrentLocationAndRoleAndIsActive(String currentLocation, Integer role, Boolean isActive);

    @Query(value = "select * from User where current_location in (?1) and role = ?2 and is_active = ?3", nativeQuery = true)
    List<User> findByCurrentLocationInAndRoleAndIsActive(List<String> currentLocations, Integer role, Boolean isActive);

    /**
     * Finds active Driver users whose active pilot_states row either points at one of the nodes as
     * a PITSTOP next stop or has one of them as parent hub; ?2 is used for both tests. The name
     * filter joins first and last name with a space, using empty strings for nulls, and does a
     * substring match. For example, first name "A" and last name "B" give "A B", which matches "A
     * B" or "B". LIMIT takes pageSize and OFFSET takes offSet, so offSet 20 with pageSize 10 skips
     * 20 rows and returns up to 10.
     */
    @Query(value = "select * from User u join pilot_states ps on u.id = ps.pilot_id "
        + " where ((ps.next_available_node_id in (?2) and ps.next_available_node_type = 'PITSTOP') "
        + "or (ps.parent_hub_id in (?2))) and u.is_active = true and ps.is_active=true "
        + "and CONCAT_WS(' ', COALESCE(u.first_name,''), COALESCE(u.last_name,'')) like CONCAT('%',?1,'%') "
        + "and u.designation = 'Driver' limit ?4 offset ?3"
        , nativeQuery = true)
    List<User> findByCurrentLocationAndNameSuffix(String nameSuffix, List<Long> currentNodeIds, int offSet, int pageSize);

    /**
     * Same substring name match and paging as above, without the pilot_states join; the active
     * flag is a parameter here.
     */
    @Query(value = "select * from User where is_active = ?2 and "
        + "CONCAT_WS(' ', COALESCE(first_name,''), COALESCE(last_name,'')) like CONCAT('%',?1,'%') "
        + "and designation = 'Driver' limit ?4 offset ?3"
        , nativeQuery = true)
    List<User> findByFirstNameStartingWithAndIsActive(String nameSuffix, boolean isActive, int offSet, int pageSize);

    @Query(value = "select * from User where emp_code like CONCAT('%', ?1, '%') and designation = 'Driver' and is_active = 1",
            nativeQuery = true)
    List<User> findLikeEmpCode(String empCode);

    @Query(value = "select * from User where emp_code like CONCAT('%', ?1, '%') and designation = 'Driver'",
            nativeQuery = true)
    List<User> findLikeEmpCodeAndIgnoreActiveFlag(String empCode);

    /**
     * Matches codes ending in a slash followed by the argument, so an argument of "42" matches a
     * code ending in "/42" but not one ending in "142". Returns a single user, so several matches
     * make the call fail.
     */
    @Query(value = "select * from User where emp_code like concat('%/', ?1) and is_active=1", nativeQuery = true)
    User findByEmpCodeLastDigits(String empCode);

    @Query(value = "select * from User where emp_code like concat('%/', ?1)", nativeQuery = true)
    User findByEmpCodeLastDigitsIgnoreIsActive(String empCode);

    /**
     * Both the next-node and the parent-hub lists must match, and the pilot state must be in the
     * given list. Name matching and paging work as in findByCurrentLocationAndNameSuffix.
     */
    @Query(value = "select * from User u "
        + "join pilot_states ps on u.id = ps.pilot_id "
        + "where ps.next_available_node_id in (?2) and ps.parent_hub_id in (?3) and u.is_active = true "
        + "and ps.is_active=true and ps.pilot_state in (?4) and CONCAT_WS(' ', COALESCE(u.first_name,''), COALESCE(u.last_name,'')) "
        + "like CONCAT('%',?1,'%') and u.designation = 'Driver' limit ?6 offset ?5"
        , nativeQuery = true)
    List<User> findByFiltersCurrentHubParentHubPilotStateIn(String nameSuffix, List<Long> currentNodeIds, List<Long> parentHubIds,
            List<String> pilotStates, int offSet, int pageSize);

    /**
     * Variant in which the next available node must not be in currentNodeIds, while the parent hub
     * must be in parentHubIds.
     */
    @Query(value = "select * from User u "
        + "join pilot_states ps on u.id = ps.pilot_id "
        + "where ps.next_available_node_id not in (?2) and ps.parent_hub_id in (?3) and u.is_active = true "
        + "and ps.is_active=true and ps.pilot_state in (?4) and CONCAT_WS(' ', COALESCE(u.first_name,''), COALESCE(u.last_name,'')) "
        + "like CONCAT('%',?1,'%') and u.designation = 'Driver' limit ?6 offset ?5"
        , nativeQuery = true)
    List<User> findByFiltersCurrentHubNotParentHubPilotStateIn(String nameSuffix, List<Long> currentNodeIds, List<Long> parentHubIds,
            List<String> pilotStates, int offSet, int pageSize);

    /**
     * Variant in which the next node is in currentNodeIds but the parent hub is not in
     * parentHubIds.
     */
    @Query(value = "select * from User u "
        + "join pilot_states ps on u.id = ps.pilot_id "
        + "where ps.next_available_node_id in (?2) and ps.parent_hub_id not in (?3) and u.is_active = true "
        + "and ps.is_active=true and ps.pilot_state in (?4) and CONCAT_WS(' ', COALESCE(u.first_name,''), COALESCE(u.last_name,'')) "
        + "like CONCAT('%',?1,'%') and u.designation = 'Driver' limit ?6 offset ?5"
        , nativeQuery = true)
    List<User> findByFiltersCurrentHubParentHubNotPilotStateIn(String nameSuffix, List<Long> currentNodeIds, List<Long> parentHubIds,
            List<String> pilotStates, int offSet, int pageSize);

    /**
     * Counts active pilot_states rows whose next node or parent hub is in the list, without
     * checking PITSTOP type, name or designation.
     */
    @Query(value = "select count(*) from pilot_states where (next_available_node_id in (?1) or parent_hub_id in (?1)) and is_active=true",
            nativeQuery = true)
    Long countAllUsersCurrentHubParentHub(List<Long> hubIds);

    @Query(value = "select count(*) from pilot_states where is_active=true", nativeQuery = true)
    Long countAllUsers();

    /**
     * Counts with the same hub and state filters as findByFiltersCurrentHubParentHubPilotStateIn,
     * but without the name, designation or user active checks. The two following count methods do
     * the same for the other two find variants.
     */
    @Query(value = "select count(*) from pilot_states where next_available_node_id in (?1) and "
        + "parent_hub_id in (?2) and is_active=true and pilot_state in (?3)", nativeQuery = true)
    Long countByFiltersCurrentHubParentHubPilotStateIn(List<Long> currentHubs, List<Long> parentHubs, List<String> pilotStates);

    @Query(value = "select count(*) from pilot_states where next_available_node_id not in (?1) and "
        + "parent_hub_id in (?2) and is_active=true and pilot_state in (?3)", nativeQuery = true)
    Long countByFiltersCurrentHubNotParentHubPilotStateIn(List<Long> currentHubs, List<Long> parentHubs, List<String> pilotStates);

    @Query(value = "select count(*) from pilot_states where next_available_node_id in (?1) and "
        + "parent_hub_id not in (?2) and is_active=true and pilot_state in (?3)", nativeQuery = true)
    Long countByFiltersCurrentHubParentHubNotPilotStateIn(List<Long> currentHubs, List<Long> parentHubs, List<String> pilotStates);

    List<User> findAllByIsActive(Boolean isActive);

    @Query(value = "select * from User where role = ?1 and is_active=1 ", nativeQuery = true)
    List<User> findByRoleAndIsActiveIsTrue(int role);

    List<User> findByRole(int role);

    List<User> findByIdInAndCurrentLocationAndIsActiveIsTrue(final List<Long> ids,
        final String currentLocation);

    List<User> findByIdInAndCurrentLocation(final List<Long> ids, final String currentLocation);


    /**
     * JPQL lookup limited to active Driver users. A contact number shared by several such users
     * yields all of them.
     */
    @Query(value = "SELECT u FROM User u WHERE u.contactNo = :contactNo AND u.isActive = 1"
            + " AND u.designation = 'Driver'")
    List<User> findByContactNo(@Param("contactNo") final String contactNo);

    /**
     * Paged form of findByRole; the Pageable supplies the page size, offset and any sort.
     */
    List<User> findByRole(Integer role, Pageable pageable);

    List<User> findByCurrentLocationAndRole(final String currentLocation, int role);

    User findByContactNoAndIsActiveIsTrue(String contactNo);

    List<User> findByCurrentLocationAndEmpCode(final String currentLocation, String empCode);


    List<User> findByVendorCodeAndIsPrimaryPilotAndIsActive(String vendorCode, Boolean isPrimary, Boolean isActive);

    /**
     * For a CLOSED trip, picks the pilot whose vehicle mapping covered the closed timestamp:
     * started at or before it, and ended after it or is still open. For any other trip status,
     * picks the pilot whose mapping is IN_PROGRESS. Because the WHERE clause tests t.id, the left
     * join acts as an inner join. LIMIT 1 keeps one pilot id, and the Optional is empty when no
     * mapping qualifies.
     */
    @Query(value = "SELECT * FROM User where id = (select pvm.pilot_id from pilot_vehicle_mapping pvm " +
            "left join line_haul_trip t on pvm.vehicle_number = t.vehicle_number where ((t.trip_status = 'CLOSED' " +
            "AND pvm.mapped_start_time <= t.closed_timestamp AND (pvm.mapped_end_time IS NULL OR " +
            "pvm.mapped_end_time > t.closed_timestamp)) OR (t.trip_status != 'CLOSED' AND pvm" +
            ".mapping_status = 'IN_PROGRESS')) AND t.id = " +
            ":lhtId limit 1)", nativeQuery = true)
    Optional<User> getPrimaryPilotForLineHaulTrip(@Param("lhtId") Long lineHaulTripId);

    /**
     * Present only when the user is active and belongs to the given vendor code.
     */
    Optional<User> findByIdAndVendorCodeAndIsActiveIsTrue(Long id, String vendorCode);
}
