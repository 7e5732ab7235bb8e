/*
 * Spring MVC interceptor that blocks a controller call unless the caller's JWT satisfies the
 * Permission annotation on the handler method or, failing that, on its class. preHandle picks the
 * annotation, sets an Ask-Type response header and hands off to roleVali. roleVali skips checking
 * unless login is required, verifies the token through the JwtTemplate bean, and on refusal calls
 * redirect to forward, redirect or throw. A false return from preHandle stops the handler from
 * running.
 */
package com.velsaro.jwt.filter;

import com.alibaba.fastjson.JSONObject;
import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.exception.core.other.ExceptionJWTInvalid;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.exception.core.other.ExceptionTokenInvalid;
import com.velsaro.jwt.JwtTemplate;
import com.velsaro.jwt.entity.Authorization;
import com.velsaro.jwt.entity.AuthorizationInfo;
import com.velsaro.jwt.permission.Permission;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.datawrap.ResultCode;
import com.velsaro.util.datawrap.ResultDataWrap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * @desc 权限拦截器
 */

public class AuthInterceptor extends HandlerInterceptorAdapter {
    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response, Object handler, Exception ex)
            throws Exception {

    }

    @Override
    public void postHandle(HttpServletRequest req,
                           HttpServletResponse resp, Object handler, ModelAndView mv)
            throws Exception {

    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Only HandlerMethod targets are inspected; any other handler type falls through to the
        // final true and passes unchecked.
        if (handler instanceof HandlerMethod) {
            HandlerMethod hm = (HandlerMethod) handler;
            Class<?> clazz = hm.getBeanType();
            Method m = hm.getMethod();
            if (clazz != null && m != null) {
                //判断是否存在 @RestController 、@Controller、@ResponseBody 注解，
                //如果存在的话代表返回json数据，不存在的话代表返回html页面
                boolean isClzController = clazz.isAnnotationPresent(Controller.class);
                boolean isClzRestController = clazz.isAnnotationPresent(RestController.class);
                boolean isMethodResponseBody = m.isAnnotationPresent(ResponseBody.class);
                // The header is "true" when the method has @ResponseBody, or when it lacks it but
                // the class has @RestController; every other combination, including a plain
                // @Controller class, gives "false".
                response.setHeader("Ask-Type", isMethodResponseBody ? "true" : isMethodResponseBody ? "false" :
                        isClzRestController ? "true" : isClzController ? "false" : "false");
                //如果类上存在Permission注解 或者 方法上存在Permission注解
                //取出Permission注解中的参数进行权限验证
                boolean isClzAnnotation = clazz.isAnnotationPresent(Permission.class);
                boolean isMethodAnnotation = m.isAnnotationPresent(Permission.class);
                Permission permission = null;
                // A method-level Permission fully replaces the class-level one here; the two are
                // not merged.
                if (isMethodAnnotation) {
                    permission = m.getAnnotation(Permission.class);
                } else if (isClzAnnotation) {
                    permission = clazz.getAnnotation(Permission.class);
                }
                if (null != permission) {
                    return roleVali(permission, request, response);
                }
            }
        }
        return true;
    }

    public boolean roleVali(Permission permission, HttpServletRequest request, HttpServletResponse response) throws ExceptionTokenInvalid, IOException, ServletException, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
        //获取JwtTemplate
        JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);

        //权限注解参数
        boolean login = permission.login();
        boolean orLogin = permission.orLogin();
        boolean system = permission.system();
        String[] roles = permission.roles();
        String[] permissions = permission.permissions();
        boolean permissionIsFunctionName = permission.permissionIsFunctionName();
        // A token is verified only when login is true and orLogin is false; login=false or
        // orLogin=true lets the request straight through.
        if (!login || orLogin) {
            return true;
        }

        //实例化权限bean
        Authorization authorization = new Authorization();

        //装载权限注解参数
        authorization.setLogin(login);
        authorization.setSystem(system);
        authorization.setOrLogin(orLogin);
        authorization.setRoles(roles);
        authorization.setPermissions(permissions);
        authorization.setPermissionIsFunctionName(permissionIsFunctionName);
        // The annotation values are copied into an Authorization so that allows() can compare them
        // with the verified user data.
        authorization.setToken(jwtTemplate.getToken());

        ResultDataWrap resultDataWrap = new ResultDataWrap();
        // verifyJWT decodes the token into the caller's AuthorizationInfo, and allows() decides
        // whether that caller meets the roles, permissions and system flag loaded above.
        AuthorizationInfo authorizationInfo = jwtTemplate.verifyJWT(authorization.getToken());
        if (authorization.allows(authorizationInfo)) {
            // userInfo is stored only when allows() passes, so a refusal shows up below as a
            // missing userInfo object and leads to redirect.
            resultDataWrap.put("userInfo", authorizationInfo);
        }

        // 结果码不是200时跳转或抛出未登录异常
        if (resultDataWrap.getResultCode() != ResultCode.c_200) {
            redirect(permission, request, response, false);
            return false;
        }
        JSONObject jsonObject = resultDataWrap.getJSONObject("userInfo");

        //没有用户信息时跳转或抛出未登录异常
        if (TypeConvert.isNull(jsonObject)) {
            redirect(permission, request, response, false);
            return false;
        }
        return true;
    }

    /**
     * 重定向
     *
     * @param permission
     * @param request
     * @param response
     * @param flag
     * @throws ExceptionTokenInvalid
     * @throws IOException
     * @throws ServletException
     */
    private void redirect(Permission permission, HttpServletRequest request, HttpServletResponse response, boolean flag) throws ExceptionTokenInvalid, IOException, ServletException {
        // The redirect() value is used as a server-side forward target, while forward() is sent to
        // the client as an HTTP redirect; redirect() is tried first.
        if (!TypeConvert.isNull(permission.redirect())) {
            request.getRequestDispatcher(permission.redirect()).forward(request, response);
            return;
        }
        if (!TypeConvert.isNull(permission.forward())) {
            response.sendRedirect(permission.forward());
            return;
        }

        // Both callers pass false, so with neither target configured the refusal surfaces as an
        // ExceptionTokenInvalid rather than a silent false.
        if (!flag) {
            throw new ExceptionTokenInvalid("\u767b\u5f55\u8d85\u65f6\u6216\u6ca1\u6709\u767b\u5f55");
        }
    }
}
