// Stand-in for the sibling module: the employees of the users given a role (perm_userrole) for a unit.
package kd.sihc.soebs.business.application.external;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DisUnitPlanExternalService {
    private static final DisUnitPlanExternalService INSTANCE = new DisUnitPlanExternalService();

    public static DisUnitPlanExternalService getInstance() {
        return INSTANCE;
    }

    /** A user role without an org holds for every unit. */
    public List<Long> getEmployeeByRoles(String entityNumber, String roleNumber, Long unitId) {
        List<Long> users = Arrays.stream(HRBaseServiceHelper.create("perm_userrole").query("user,org",
                        new QFilter("role.number", "=", roleNumber).toArray()))
                .filter(r -> r.getLong("org_id") == 0L || r.getLong("org_id") == unitId)
                .map(r -> r.getLong("user_id")).collect(Collectors.toList());
        List<Long> persons = Arrays.stream(HRBaseServiceHelper.create("hrpi_person").query("id",
                new QFilter("user.id", "in", users).toArray())).map(p -> p.getLong("id")).collect(Collectors.toList());
        return Arrays.stream(HRBaseServiceHelper.create("hrpi_employee").query("id",
                new QFilter("person.id", "in", persons).toArray())).map(e -> e.getLong("id")).collect(Collectors.toList());
    }
}
