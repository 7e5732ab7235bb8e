package com.velsaro.jwt.entity;

import lombok.Data;

/**
 * Times are in seconds: phoneTime defaults to 30*24*60*60 = 2592000 (30 days), and pcTime to
 * 24*60*60 = 86400 (one day).
 */
@Data
public class Setting {

    /**
     * 是否需要保存到Redis
     *
     *     处于 集群配置 建议设置为true
     *
     *     true 的话创建token的时候会往Redis里面存 同时进行验证用户信息是否为改变
     */
    private boolean redisAuto = true;
    /**
     * 对登录数据进行 加密后 生成唯一标识凭证  与生成UToken的方法对应
     */
    private String uTag;
    /**
     * 在集群配置下  需要设置域名 才能共享 认证信息
     */
    private String domain;
    /**
     *  手机Token时间 单位 秒
     */
    private int phoneTime = 30 * 24 * 60 * 60;
    /**
     * 手机 是否自动刷新Token  即 每一次请求都刷新一下Token
     */
    private boolean phoneAutoToken = true;
    /**
     * Pc Token 时间 单位 秒
     */
    private int pcTime = 1 * 24 * 60 * 60;
    /**
     * Pc是否自动续期
     */
    private boolean pcAutoToken = false;
    /**
     * 手机pc端 是否允许同时登录
     */
    private boolean phoneAndPc = true;
    /**
     * 是否开启 挤退式登录
     */
    private boolean squeeze = false;
}
