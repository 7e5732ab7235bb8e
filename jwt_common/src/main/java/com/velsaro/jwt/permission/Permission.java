package com.velsaro.jwt.permission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 作用：标记在需要进行权限认证保护的类或方法上，使被标记元素拥有对应的访问权限
 * </p>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface Permission {

    /**
     * 是否需要登录认证<br>
     * 为true进行登录验证，为false不进行登录验证
     * @return
     */
    boolean login() default true;

    /**
     * 登录验证或其他验证是否只需一个满足 <br>
     * 为true需要满足登录或其他验证条件, 为false需要满(登录或其他)验证条件<br>
     * 为true优先级高于false
     * @return
     */
    boolean orLogin() default false;

    /**
     * 是否需要系统管理员权限 <br>
     * 为true进行系统管理员权限验证，为false不进行系统管理员权限验证
     * @return
     */
    boolean system() default false;

    /**
     * 鉴定成功的角色集合(有其中之一角色即可)
     * @return
     */
    String[] hasRole() default "";

    /**
     * 自定义权限验证所用的值集合
     * @return
     */
    String[] custom() default "";

    /**
     * 系统角色验证所需角色集合 <br>
     * 如果为权限集合,则表示必须拥有集合中所有角色 <br>
     * 如果为或机制集合，则表示拥有集合中其中之一角色即可 <br>
     * 权限机制有 [&-并; &amp;-并; ;-或]
     * @return
     */
    String[] roles() default "";

    /**
     * 系统功能权限验证所需权限集合 <br>
     * 如果为权限集合,则表示必须拥有集合中所有功能权限 <br>
     * 如果为或机制集合，则表示拥有集合中其中之一功能即可 <br>
     * 权限机制有 [&-并; &amp;-并; ;-或]
     * @return
     */
    String[] permissions() default "";

    /**
     * 值为false:表示permission方法值为权限码<br>
     * 值为true:表示permission方法值为权限功能名<br>
     * 如果permissionIsFunctionName的值为true，系统将通过权限功能名审核用户权限，
     * 例如：权限功能名：用户系统-用户添加功能 系统通过此名称验证用户
     * @return
     */
    boolean permissionIsFunctionName() default false;

    /**
     * 没有权限跳转链接
     * @return
     */
    String forward() default "";

    /**
     * 没有权限重定向链接
     * @return
     */
    String redirect() default "";
}
