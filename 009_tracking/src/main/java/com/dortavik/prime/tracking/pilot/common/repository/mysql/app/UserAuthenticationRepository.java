/*
 * Repository for pilot user records plus two native lookups against the driver tables, each keyed
 * by an employee code matched to generated_pilot_id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.common.model.User;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserAuthenticationRepository extends CrudRepository<User, Integer> {

  /**
   * Spring Data returns null when no active user has this code.
   */
  User findByEmpCodeAndIsActiveTrue(String empCode);

  /**
   * Unlike a plain id lookup, this returns only an active user whose designation is 'Driver', and
   * null for any other user.
   */
  @Query("SELECT u FROM User u WHERE id = :id AND u.isActive = 1 AND u.designation = 'Driver'")
  User findById(@Param("id") Long id);

  /**
   * Joins driver to driver_document on driver_id and picks the PHOTO_ID document for the pilot
   * whose generated_pilot_id equals empCode.
   */
  @Query(nativeQuery = true, value = "select dd.document_url from driver d, driver_document dd "
      + "where d.generated_pilot_id = ?1 and "
      + "dd.driver_id = d.driver_id "
      + "and dd.document_type = 'PHOTO_ID' "
      + "and is_active = true;")
  String findPhotoUrlByEmpCode(String empCode);

  /**
   * Maps an employee code to the active driver row's driver_id.
   */
  @Query(nativeQuery = true, value = "select driver_id from driver where "
      + "generated_pilot_id = ?1 and is_active = true")
  Long findDriverIdByEmpCode(String empCode);
}
