// Stand-in for the host platform: the permission service interface.
package kd.bos.permission.api;

public interface PermissionService {
    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);
}
