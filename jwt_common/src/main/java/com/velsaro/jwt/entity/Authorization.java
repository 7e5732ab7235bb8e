package com.velsaro.jwt.entity;

import lombok.Data;

import java.io.Serializable;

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
     * 拥有角色中任意一个能访问
     */
    private boolean orLogin;

    /**
     * 是否允许内部调用，不进行任何校验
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
     * 令牌：暂时没啥用
     */
    private String token;

}
