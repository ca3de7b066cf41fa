// Stand-in for the host platform's service lookup; the permission service answers from the roles in the store.
package kd.bos.service;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ServiceFactory {
    /** A user holds an item on an entity of the app when a role given to him (perm_userrole) has that row in perm_roleperm. */
    private static final PermissionService PERMISSION = (userId, appId, entityNum, permItemId) -> {
        if (!Objects.equals(appId, EntityMetadataCache.getDataEntityType(entityNum).getAppId())) {
            return false;
        }
        Set<String> roles = Arrays.stream(HRBaseServiceHelper.create("perm_userrole").query("role",
                new QFilter("user.id", "=", userId).toArray())).map(r -> r.getString("role_id")).collect(Collectors.toSet());
        return Arrays.stream(HRBaseServiceHelper.create("perm_roleperm").query("roleperm", new QFilter[0]))
                .flatMap(p -> p.getDynamicObjectCollection("roleperm").stream())
                .anyMatch(row -> roles.contains(row.getString("droleid")) && entityNum.equals(row.getString("entity.id"))
                        && permItemId.equals(row.getString("permitem.id")));
    };

    public static Object getService(Class<?> serviceClass) {
        if (serviceClass == PermissionService.class) {
            return PERMISSION;
        }
        throw new IllegalArgumentException("no stand-in service " + serviceClass.getName());
    }
}
