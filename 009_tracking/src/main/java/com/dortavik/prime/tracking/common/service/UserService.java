package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;

import java.util.List;
import java.util.Map;

/**
 * The UserService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.UserService
 * extends it, so the one implementation serves both.
 */
public interface UserService {
  List<User> findByIdInAndIsActive(List<Long> idList, Boolean isActive);
  User findById(Long userId);
  Map<Long, User> getUserMapIgnoreIsActive();
  Map<Long, User> getUserMapIgnoreIsActive(List<Long> userIds);
  List<User> findByRole(int roleId);
  List<User> getUsersByEmailIdIn(List<String> emailIds);
  UserDto getUserDto(Long userId);
  UserRole getUserRole(Long userId);
}
