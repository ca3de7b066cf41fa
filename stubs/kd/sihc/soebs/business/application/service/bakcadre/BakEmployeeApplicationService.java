// Stand-in for the sibling module: of the given employees, those still in service (businessstatus "1").
package kd.sihc.soebs.business.application.service.bakcadre;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BakEmployeeApplicationService {
    public List<DynamicObject> filterEmployee(List<?> unused, List<Long> employeeIds) {
        return Arrays.asList(HRBaseServiceHelper.create("hrpi_employee").query("id,person",
                new QFilter("id", "in", employeeIds).and("businessstatus", "=", "1").toArray()));
    }
}
