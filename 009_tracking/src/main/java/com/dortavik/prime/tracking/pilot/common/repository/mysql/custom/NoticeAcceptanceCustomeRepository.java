/*
 * Runs one native SQL query that joins active users to their notice acceptances and active
 * devices. It filters by employee-code suffix and an inclusive creation-time window. Hibernate
 * maps each row onto a NoticeAcceptanceView by column alias.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.dto.NoticeAcceptanceView;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class NoticeAcceptanceCustomeRepository {
    @Autowired
    private EntityManager entityManager;

    @Transactional
    public List<NoticeAcceptanceView> findPilotNoticeAcceptanceData(String employeeCode, Long fromTimeStamp, Long toTimeStamp) {

        // Each alias must match a NoticeAcceptanceView property, since aliasToBean sets properties
        // by name. deviceType becomes, say, "ab c - d1" from manufacturer "ab_c" and model "d1". A
        // user with two active devices yields two rows per acceptance.
        String sql = "select notice_acceptance.created_timestamp as createdTimeStamp, "
                + "User.first_name as pilotFirstName, User.last_name as pilotLastName, User.contact_no as pilotNumber, User.email as email, "
                + "User.emp_code as pilotId, REPLACE( CONCAT(pilot_device.manufacturer, \" - \", pilot_device.model), '_', ' ') as deviceType, "
                + "notice_acceptance.current_location as pilotHomePs, notice_acceptance.notice_content as noticeContent, "
                + "notice_acceptance.notice_document as noticeDocument "
                + "from User inner join notice_acceptance on User.id=notice_acceptance.accepted_by "
                + "inner join pilot_device on User.id=pilot_device.user_id where emp_code like (:employeeCode) "
                + "and notice_acceptance.created_timestamp>=(:fromTimeStamp) and notice_acceptance.created_timestamp<=(:toTimeStamp) and User.is_active=1 "
                + "and pilot_device.is_active";


        // The delegate is cast to a Hibernate Session because the result transformer is a
        // Hibernate SQLQuery feature, not standard JPA.
        SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
        // Only a leading wildcard is added, so "123" matches codes ending in 123, such as
        // "EMP123". A null code becomes the pattern "%null".
        query.setParameter("employeeCode", "%" + employeeCode);
        // Both bounds are inclusive and must be in the same units as created_timestamp.
        query.setParameter("fromTimeStamp", fromTimeStamp);
        query.setParameter("toTimeStamp", toTimeStamp);
        query.setResultTransformer(Transformers.aliasToBean(NoticeAcceptanceView.class));


        return query.list();
    }
}
