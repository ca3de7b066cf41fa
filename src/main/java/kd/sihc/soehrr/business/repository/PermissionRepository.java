/*
 * Answers permission questions for the soehrr app through one shared instance returned by
 * getInstance. checkOperatePermission asks the platform PermissionService whether the current user
 * holds a permission item on an entity. The two role methods read role-permission rows to find the
 * roles that hold every given item on an entity, and return them either as an id filter or as a
 * set. filterLeftTreeGroup turns a role filter into a filter over those roles' groups. The two
 * broader reads log how long their query took.
 */
package kd.sihc.soehrr.business.repository;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 权限Repository类
 */
public class PermissionRepository {

    private static Log                         LOG                         = LogFactory.getLog(PermissionRepository.class);
    private static final HRBaseServiceHelper   SERVICE_HELPER            = new HRBaseServiceHelper("perm_permitem");
    private static final HRBaseServiceHelper   ROLE_PERM_HELPER          = new HRBaseServiceHelper("perm_roleperm");
    private static final HRBaseServiceHelper   ROLE_HELPER               = new HRBaseServiceHelper("perm_role");
    /**
     * The class keeps no state beyond static helpers, so this one instance serves every caller.
     */
    private static final PermissionRepository  INSTANCE                  = new PermissionRepository();

    public static PermissionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 参数entityNum，permItemId
     * <p>
     * Describe:校验用户是否拥有指定功能点操作权限
     *
     * @return 返回的Pair类，L表示校验是否成功，R表示当前校验的功能点名称
     */
    public Pair<Boolean, String> checkOperatePermission(String entityNum, String permItemId) {
        // An empty item id counts as passing and comes back with an empty name.
        if (StringUtils.isEmpty(permItemId)) {
            // 权限项不存在
            return Pair.of(Boolean.TRUE, "");
        }
        DynamicObject query = SERVICE_HELPER.queryOne("id,name", new QFilter[] {new QFilter("id", QCP.equals, permItemId)});
        // An id with no perm_permitem record also passes, so only items that exist are ever
        // checked against the user.
        if (Objects.isNull(query)) {
            // 权限项不存在
            return Pair.of(Boolean.TRUE, "");
        }
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        // Checks the current request's user against app "soehrr", the given entity number and the
        // item's stored id.
        boolean specificPerm =
            permissionService.hasSpecificPerm(RequestContext.get().getCurrUserId(), "soehrr", entityNum,
                query.getString("id"));
        // The item name is returned with the result so that a caller can say which item failed.
        return Pair.of(specificPerm, query.getString("name"));
    }

    /**
     * 参数entityNumber，permItems
     * <p>
     * Describe:封装有主体和某功能点的过滤器
     *
     * @return 返回的QFilter类
     */

    public QFilter roleQFilterByMetaAndItem(String entityNumber, List<String> permItems) {
        // First narrows role-permission rows in the database to this entity and any of the items.
        // The loop below then confirms, role by role, that every item is held.
        QFilter mainFilter = new QFilter("roleperm.entity.id", QCP.equals, entityNumber);
        mainFilter.and(new QFilter("roleperm.permitem.id", QCP.in, permItems));
        long now = System.currentTimeMillis();
        DynamicObject[] permRoles =
            ROLE_PERM_HELPER.query("roleperm.droleid,roleperm.entity,roleperm.permitem", mainFilter.toArray());
        PermissionRepository.LOG.info("SoehrrPermissionReposity query roles used {}", System.currentTimeMillis() - now);
        Set<String> permRoleIds = Sets.newHashSetWithExpectedSize(16);
        // Each record carries its roleperm collection. Only rows for this entity whose item is in
        // permItems count toward the match, and droleid is read from the rows.
        for (DynamicObject permRole : permRoles) {
            DynamicObjectCollection rolePerms = permRole.getDynamicObjectCollection("roleperm");
            Set<String> hasPermItemSet = Sets.newHashSetWithExpectedSize(16);

            String dRoleId = "";
            for (DynamicObject rolePerm : rolePerms) {
                String entity = rolePerm.getString("entity.id");
                if (HRStringUtils.equals(entity, entityNumber)) {
                    String permitemID = rolePerm.getString("permitem.id");
                    if (permItems.contains(permitemID)) {
                        hasPermItemSet.add(permitemID);
                    }
                }
                dRoleId = rolePerm.getString("droleid");
            }
            // A role is kept only when the number of distinct matched items equals the size of
            // permItems. With items [A, B], a role holding A and B is kept and one holding only A
            // is not. A duplicate in permItems raises the target above what the set can reach.
            if (hasPermItemSet.size() == permItems.size()) {
                permRoleIds.add(dRoleId);
            }
        }
        // When no role qualifies, the filter is built with a null value instead of the set.
        if (HRCollUtil.isEmpty(permRoleIds)) {
            return new QFilter("id", QCP.in, null);
        }
        return new QFilter("id", QCP.in, permRoleIds);

    }

    /**
     * 查询拥有该主体全部指定功能点的角色
     *
     * @param entityNumber 主体
     * @param permItems 功能点
     * @param roleIds 角色id
     * @return 角色id集合
     */
    public Set<String> hasRolePermByMetaAndItem(String entityNumber, List<String> permItems, List<String> roleIds) {
        // Applies the same per-role matching as roleQFilterByMetaAndItem, but also limits the rows
        // to roleIds in the database and returns a plain set of role ids.
        QFilter mainFilter = new QFilter("roleperm.entity.id", QCP.equals, entityNumber);
        mainFilter.and(new QFilter("roleperm.permitem.id", QCP.in, permItems));
        mainFilter.and(new QFilter("roleperm.droleid", QCP.in, roleIds));
        DynamicObject[] permRoles =
            ROLE_PERM_HELPER.query("roleperm.droleid,roleperm.entity,roleperm.permitem", mainFilter.toArray());
        Set<String> permRoleIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject permRole : permRoles) {
            DynamicObjectCollection rolePerms = permRole.getDynamicObjectCollection("roleperm");
            Set<String> hasPermItemSet = Sets.newHashSetWithExpectedSize(16);

            String dRoleId = "";
            for (DynamicObject rolePerm : rolePerms) {
                String entity = rolePerm.getString("entity.id");
                if (HRStringUtils.equals(entity, entityNumber)) {
                    String permitemID = rolePerm.getString("permitem.id");
                    if (permItems.contains(permitemID)) {
                        hasPermItemSet.add(permitemID);
                    }
                }
                dRoleId = rolePerm.getString("droleid");
            }
            if (hasPermItemSet.size() == permItems.size()) {
                permRoleIds.add(dRoleId);
            }
        }
        return permRoleIds;
    }

    /**
     * 按角色过滤条件取角色所属分组，返回分组过滤条件
     *
     * @param qFilter 角色过滤条件
     * @return 分组过滤条件
     */
    public QFilter filterLeftTreeGroup(QFilter qFilter) {
        long now = System.currentTimeMillis();
        // Only group is selected, and group_id is read from each role. Roles sharing a group add
        // that id to the list more than once.
        DynamicObject[] roles = ROLE_HELPER.query("group", qFilter.toArray());
        PermissionRepository.LOG.info("SoehrrPermissionReposity role group used {}", System.currentTimeMillis() - now);
        List<String> groupIds = Arrays.stream(roles).map(role -> role.getString("group_id")).collect(Collectors.toList());
        return new QFilter("id", QCP.in, groupIds);
    }
}
