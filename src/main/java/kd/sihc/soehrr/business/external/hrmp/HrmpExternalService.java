package kd.sihc.soehrr.business.external.hrmp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads person master data of the HR module: contacts and the users of persons.
 */
public class HrmpExternalService {
    private static final HRBaseServiceHelper CONTACT_HELPER = new HRBaseServiceHelper("hrpi_percontact");
    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    /**
     * Persons given by id (identifyIdType "PERID", identifyId the id texts): person id text -> {"hrpi_percontact":
     * list of {phone, busemail}}; persons without contacts are left out.
     */
    public static Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> param) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (!"PERID".equals(param.get("identifyIdType"))) {
            return result;
        }
        for (DynamicObject contact : CONTACT_HELPER.query("person,phone,busemail",
                new QFilter("person.id", "in", param.get("identifyId")).toArray())) {
            Map<String, Object> phoneAndEmail = new HashMap<>();
            phoneAndEmail.put("phone", contact.getString("phone"));
            phoneAndEmail.put("busemail", contact.getString("busemail"));
            ((List<Map<String, Object>>) result.computeIfAbsent(contact.getString("person_id"), k -> new HashMap<>())
                    .computeIfAbsent("hrpi_percontact", k -> new java.util.ArrayList<>())).add(phoneAndEmail);
        }
        return result;
    }

    /**
     * Persons {"person": ids} -> {"data": {person id -> {"user": user id}}}; persons without a user are left out.
     */
    public static Map<String, Map<Long, Map<String, Long>>> getUserIdByPersonInfo(Map<String, List<Long>> param) {
        Map<Long, Map<String, Long>> data = new HashMap<>();
        for (DynamicObject person : PERSON_HELPER.query("user", new QFilter("id", "in", param.get("person")).toArray())) {
            if (person.getLong("user_id") != 0L) {
                data.put(person.getLong("id"), Map.of("user", person.getLong("user_id")));
            }
        }
        Map<String, Map<Long, Map<String, Long>>> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
