/*
 * Reads active Translation rows for one language, selected by integer hashkey.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TranslationRepository extends JpaRepository<Translation, Long> {
    List<Translation> findByHashkeyAndLanguageAndIsActiveTrue(Integer hashkey, String language);

    /**
     * Batch form of the lookup above: one query covers every hashkey in the list instead of one
     * call per key.
     */
    List<Translation> findByHashkeyInAndLanguageAndIsActiveTrue(List<Integer> hashkey, String language);
}
