package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.app.ModuleKey;
import com.dortavik.prime.tracking.pilot.common.model.mysql.UnsFeedbackOption;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UnsFeedbackOptionRepository extends JpaRepository<UnsFeedbackOption, Long> {

    /**
     * Only active options for the module; an unknown module gives an empty list.
     */
    List<UnsFeedbackOption> findByModuleKeyAndIsActiveIsTrue(ModuleKey moduleKey);
}
