package kd.sihc.soehrr.business.repository;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Checks the permission repository against rows saved into the in-memory store. Three roles get
 * permission items on entities, items get display names, and one role is linked to a user. The
 * test then checks four things: which roles a filter built from an entity and an item list
 * selects, which of a set of candidate roles hold an item, the groups of the selected roles, and
 * whether an operation is allowed, returned with the item's name. The store is cleared first, so
 * every row read comes from this test.
 */
class PermissionRepositoryTest {
    /**
     * The entity key shared by most permission rows and all checks, so R3's edit on another entity
     * can be told apart from edit on this one.
     */
    private static final String TASK = "soehrr_filltask";

    /**
     * Saves one permission row for the role, with an entry per pair of entity and item, then the
     * role itself with group G plus its name; the arguments must come in pairs, since an odd count
     * reads past the end at entityAndItem[i + 1].
     */
    private static void rolePerms(String role, String... entityAndItem) {
        var perms = row("perm_roleperm");
        for (int i = 0; i < entityAndItem.length; i += 2) {
            entry(perms, "roleperm", "droleid", role, "entity", entityAndItem[i], "permitem", entityAndItem[i + 1]);
        }
        save(perms);
        save("perm_role", "id", role, "group", "G" + role);
    }

    /**
     * Runs the filter against perm_role and keeps only the ids, so the assertions compare role
     * names without depending on row order.
     */
    private static Set<String> roles(QFilter filter) {
        return Arrays.stream(new HRBaseServiceHelper("perm_role").query("id", filter.toArray()))
                .map(r -> r.getString("id")).collect(Collectors.toSet());
    }

    @Test
    void rolesHoldingEveryItemAndTheCurrentUsersPermission() {
        // Empties the shared store first so rows saved by other tests cannot join the roles or
        // items read below.
        MemoryStore.get().clear();
        rolePerms("R1", TASK, "view", TASK, "edit");
        rolePerms("R2", TASK, "view");
        // R3 holds view on the task but edit only on another entity, so it must not count as
        // holding both items on the task.
        rolePerms("R3", TASK, "view", "soehrr_report", "edit");
        save("perm_permitem", "id", "edit", "name", "Edit");
        save("perm_permitem", "id", "view", "name", "View");
        // Only R2 is linked to a user, user 1; R2 holds view but not edit on the task, which
        // matches the allowed view and the refused edit checked below.
        save("perm_userrole", "user", 1L, "role", "R2");
        PermissionRepository repository = PermissionRepository.getInstance();

        // A holder must have every listed item on the task: R1 has both, R2 lacks edit and R3's
        // edit is on another entity, so only R1 remains.
        QFilter holders = repository.roleQFilterByMetaAndItem(TASK, List.of("view", "edit"));
        assertEquals(Set.of("R1"), roles(holders));
        assertEquals(Set.of(), roles(repository.roleQFilterByMetaAndItem(TASK, List.of("delete"))));
        // Both candidates hold view on the task, so both come back.
        assertEquals(Set.of("R2", "R3"), repository.hasRolePermByMetaAndItem(TASK, List.of("view"), List.of("R2", "R3")));
        // GR1 is the group rolePerms gave R1, the one role the filter selects.
        assertEquals(List.of("GR1"), repository.filterLeftTreeGroup(holders).getValue());
        // The pair gives whether the operation is allowed and the item's saved name; an item with
        // no saved name comes back allowed with an empty name.
        assertEquals(Pair.of(true, "View"), repository.checkOperatePermission(TASK, "view"));
        assertEquals(Pair.of(false, "Edit"), repository.checkOperatePermission(TASK, "edit"));
        assertEquals(Pair.of(true, ""), repository.checkOperatePermission(TASK, "unknown"));
    }
}
