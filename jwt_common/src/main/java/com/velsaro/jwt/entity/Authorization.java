/*
 * Holds what an endpoint demands and checks it against a caller's AuthorizationInfo. allows
 * rejects a null info, requires info.isSystem() when system is set, and lets an admin skip role
 * and permission checks; otherwise hasAll must find every required role and permission among the
 * caller's.
 */
package com.velsaro.jwt.entity;

import com.velsaro.util.TypeConvert;
import lombok.Data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 授权
 */
@Data
public class Authorization implements Serializable {

    /**
     * 是否需要登录才能访问
     */
    private boolean login;

    /**
     * 为true时不做校验即可访问（同 Permission.orLogin）
     */
    private boolean orLogin;

    /**
     * 是否需要系统管理员权限（同 Permission.system）
     */
    private boolean system;

    /**
     * 角色
     */
    private String[] roles;

    /**
     * 资源
     */
    private String[] permissions;

    /**
     * 接口 定义的权限 是否 取方法名 mapping名  配合permissions一起用 防止与常规 冲突
     */
    private boolean permissionIsFunctionName;

    /**
     * 令牌
     */
    private String token;

    /**
     * 校验本授权：token对应的用户存在、满足system，并拥有全部所需角色及资源（超级管理员除外）
     */
    public boolean allows(AuthorizationInfo info) {
        return null != info && (!system || info.isSystem())
                && (info.isAdmin() || hasAll(info.getRoles(), roles) && hasAll(info.getPermissions(), permissions));
    }

    private static boolean hasAll(String[] owned, String[] needed) {
        for (String one : needed) {
            // Entries that TypeConvert.isNull accepts are skipped, and a null owned array fails
            // any other entry. For example, owned {"a"} with needed {"a","b"} returns false at
            // "b".
            if (!TypeConvert.isNull(one) && (null == owned || !Arrays.asList(owned).contains(one))) {
                return false;
            }
        }
        return true;
    }
}
