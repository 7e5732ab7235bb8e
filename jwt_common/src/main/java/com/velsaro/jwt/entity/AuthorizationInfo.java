/*
 * Holds the authorization data for a caller: the user kept only as a serialized byte array, role
 * and permission arrays, flags for internal calls and administrators, and a Setting of token
 * options. setUser serializes the given object through SerializingUtil, and both getUser methods
 * deserialize those bytes on every read. addRole and addPermissions grow their arrays by one slot
 * per call. getSetting creates a default Setting on first read.
 */
package com.velsaro.jwt.entity;

import com.alibaba.fastjson.JSON;
import com.velsaro.util.encryption.SerializingUtil;
import lombok.Data;

import java.io.Serializable;

/**
 * 授权
 */
@Data
public class AuthorizationInfo implements Serializable {

    /** 使用者 */
    private byte[] user;

    /** 角色 */
    private String[] roles;

    /** 资源 */
    private String[] permissions;

    /** 自定义 参数 */
    private String[] custom;

    /** 内部调用 */
    private boolean system;

    /** 超级管理员 */
    private boolean admin;

    /** 其他配置 */
    private Setting setting;


    public AuthorizationInfo() {
    }

    public Object getUser() {
        return SerializingUtil.deserialize(user);
    }

    /**
     * Round-trips through toString() and fastjson, so the stored user's toString() must produce
     * JSON that maps onto clazz.
     */
    public <T> T getUser(Class<T> clazz) {
        return JSON.parseObject(SerializingUtil.deserialize(user).toString(), clazz);
    }

    public <T> void setUser(T user) {
        this.user = SerializingUtil.serialize(user);
    }

    public String[] getRoles() {
        return roles;
    }

    public void addRole(String role) {
        if (null == roles)
            roles = new String[0];
        // A null array has already become empty here. An empty array becomes one slot; otherwise
        // the old entries are copied into an array one longer. For example, two roles become
        // three, with the new role last. Duplicates are not checked.
        if (roles.length == 0) {
            roles = new String[1];
        } else {
            String[] temp = roles;
            roles = new String[roles.length + 1];
            int k = 0;
            for (String str : temp) {
                roles[k] = str;
                k++;
            }
        }
        roles[roles.length - 1] = role;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * Same append steps as addRole, applied to permissions.
     */
    public void addPermissions(String permission) {
        if (null == permissions)
            permissions = new String[0];
        if (permissions.length == 0) {
            permissions = new String[1];
        } else {
            String[] temp = permissions;
            permissions = new String[permissions.length + 1];
            int k = 0;
            for (String str : temp) {
                permissions[k] = str;
                k++;
            }
        }
        permissions[permissions.length - 1] = permission;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public Setting getSetting() {
        // Creating the Setting lazily means this getter never returns null. The new Setting is
        // stored, so later changes to it persist.
        if (null == setting)
            setting = new Setting();
        return setting;
    }
}
