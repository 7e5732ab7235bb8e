/*
 * Spring MVC interceptor that enforces Permission annotations by merging the class-level and
 * method-level ones: method values win, and blank or empty values fall back to the class.
 * preHandle reads the request body and calls direct, which verifies the JWT through the
 * JwtTemplate bean and, when login is required, runs valiRole. A failed check becomes a forward or
 * redirect carrying the error as a msg parameter, or is thrown. valiRole applies the logged-in,
 * system, admin, required roles and permissions, and method-name or hasRole rules in that order,
 * using countMatches to tally required names. board applies the same rules to a Permission parsed
 * from JSON text.
 */
package com.velsaro.jwt.filter;

import com.alibaba.fastjson.JSON;
import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.exception.core.other.ExceptionJWTInvalid;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.exception.core.other.ExceptionRediscacheInvalid;
import com.velsaro.exception.core.other.ExceptionRediscacheKeyInvalid;
import com.velsaro.exception.core.other.ExceptionTokenGroupInvalid;
import com.velsaro.exception.core.other.ExceptionTokenInvalid;
import com.velsaro.jwt.JwtTemplate;
import com.velsaro.jwt.entity.AuthorizationInfo;
import com.velsaro.jwt.permission.Permission;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.logs.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.util.Strings;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class ValiInterceptor extends HandlerInterceptorAdapter {

    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response, Object handler, Exception ex)
            throws Exception {

    }

    /*
     * 该方法在调用Controller方法之后被调用，但是在DispatcherServlet向客户端渲染View之前被调用，
     * 因此我们可以在这个方法中对Controller处理之后的ModelAndView对象进行操作
     */
    @Override
    public void postHandle(HttpServletRequest req,
                           HttpServletResponse resp, Object handler, ModelAndView mv)
            throws Exception {

    }

    /*
     * 该方法将在请求处理之之前被调用，从而来截取request请求 ， 如果方法的返回值为true，则继续调用后续的拦截器和Controller方法
     * 如果该方法的返回值为false，DispatcherServlet认为该方法已经处理了该次请求，不需要在调用其它拦截器和Controller方法了。
     * Object handler封装的是要执行的请求、参数、方法、参数名，response封装的是响应
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Any handler other than a HandlerMethod falls through to the final true and is not
        // checked.
        if (handler instanceof HandlerMethod) {
            HandlerMethod hm = (HandlerMethod) handler;
            Class<?> clazz = hm.getBeanType();
            Method m = hm.getMethod();
            if (clazz != null && m != null) {
                //判断是否存在 @Controller、@RestController 、@ResponseBody 注解，
                //如果存在的话代表返回json数据，不存在的话代表返回html页面
                boolean isClzController = clazz.isAnnotationPresent(Controller.class);
                boolean isClzRestController = clazz.isAnnotationPresent(RestController.class);
                boolean isMethodResponseBody = m.isAnnotationPresent(ResponseBody.class);
                // The header is "true" when the method has @ResponseBody, or when it lacks it but
                // the class has @RestController; otherwise it is "false".
                response.setHeader("Ask-Type", isMethodResponseBody ? "true" : isMethodResponseBody ? "false" :
                        isClzRestController ? "true" : isClzController ? "false" : "false");

                //如果类上存在Permission注解 或者 方法上存在Permission注解
                boolean isClzAnnotation = clazz.isAnnotationPresent(Permission.class);
                boolean isMethodAnnotation = m.isAnnotationPresent(Permission.class);
                Permission classPermission = null;
                Permission methodPermission = null;
                if (isMethodAnnotation) {
                    methodPermission = m.getAnnotation(Permission.class);
                }
                if (isClzAnnotation) {
                    classPermission = clazz.getAnnotation(Permission.class);
                }
                // With no Permission on either the class or the method, the request passes without
                // reading the body or the token.
                if (null == classPermission && null == methodPermission) {
                    return true;
                }
                //根据是否有请求体进行分流

                ServletInputStream servletInputStream = request.getInputStream();
                StringBuffer content = new StringBuffer();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int lens = -1;
                while ((lens = servletInputStream.read(b)) > 0) {
                    bytes.write(b, 0, lens);
                }
                content.append(bytes.toString("UTF-8"));

                //如果content没有数据，使用直接权限验证
                if (TypeConvert.isNull(content)) {
                    // The first argument is the class annotation, or the method one if the class
                    // has none; the second is the method annotation, or the class one if the
                    // method has none. Both are therefore non-null; for example, with only a
                    // method annotation, both arguments are that same annotation.
                    return direct(null == classPermission ? methodPermission : classPermission, null == methodPermission ? classPermission : methodPermission, hm.getMethod().getName(), request, response);
                } else {
                    // 有请求体时同样按注解验证，不取请求体中的权限参数
                    return direct(null == classPermission ? methodPermission : classPermission, null == methodPermission ? classPermission : methodPermission, hm.getMethod().getName(), request, response);
                }
            }
        }
        return true;
    }

    /**
     * 没有请求体，直接按注解进行权限验证
     *
     * @return
     */
    public boolean direct(Permission classPermission, Permission methodPermission, String methodName, HttpServletRequest request, HttpServletResponse response) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
        JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);
        // The token is verified before orLogin is looked at, so verifyJWT runs on every annotated
        // request, even one that orLogin lets through.
        AuthorizationInfo authorizationInfo = jwtTemplate.verifyJWT();
        // orLogin and login are read from the method-side annotation only, never merged with the
        // class.
        if (methodPermission.orLogin()) {
            return true;
        }
        if (methodPermission.login()) {
            // The method's redirect value wins unless it is blank, in which case the class value
            // is used.
            String redirect = Strings.isBlank(methodPermission.redirect()) ? classPermission.redirect() : methodPermission.redirect();
            if (Strings.isNotBlank(redirect)) {
                try {
                    valiRole(authorizationInfo, classPermission, methodPermission, methodName);
                } catch (Exception e) {
                    try {
                        // The failure message is URL-encoded and appended as msg, joined with "&"
                        // if the target already has a query. For example, "/login" becomes
                        // "/login?msg=..." and "/login?a=1" becomes "/login?a=1&msg=...". Forward
                        // errors are swallowed, and false still stops the handler.
                        request.getRequestDispatcher(redirect.contains("?") ? (redirect + "&msg=" + URLEncoder.encode(e.getMessage(), "UTF-8")) : redirect + "?msg=" + URLEncoder.encode(e.getMessage(), "UTF-8")).forward(request, response);
                    } catch (ServletException servletException) {
                    } catch (IOException ioException) {
                    }
                    return false;
                }
            }
            // A redirect target that passes validation does not end the checks: a forward target,
            // if configured, makes valiRole run again. Refusals here go back to the client through
            // sendRedirect instead of a server-side forward.
            String forward = Strings.isBlank(methodPermission.forward()) ? classPermission.forward() : methodPermission.forward();
            if (!TypeConvert.isNull(forward)) {
                try {
                    valiRole(authorizationInfo, classPermission, methodPermission, methodName);
                } catch (Exception e) {
                    try {
                        response.sendRedirect(forward.contains("?") ? (forward + "&msg=" + URLEncoder.encode(e.getMessage(), "UTF-8")) : forward + "?msg=" + URLEncoder.encode(e.getMessage(), "UTF-8"));
                    } catch (IOException ioException) {

                    }
                    return false;
                }
            }
            // With neither target configured, the exception from valiRole propagates out of
            // preHandle.
            valiRole(authorizationInfo, classPermission, methodPermission, methodName);
        }
        return true;
    }

    /**
     * 有请求体，按请求体中解析出的权限参数进行token验证
     *
     * @return
     */
    public boolean board(StringBuffer content, String methodName) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
        // The body text is parsed into a Permission. A result that serializes to "{}" carries no
        // requirements and passes. After that, the same verify, orLogin, login and valiRole order
        // as direct applies, with the parsed permission used for both class and method.
        Permission permission = JSON.parseObject(content.toString(), Permission.class);
        LogUtil.info("permission : {}", permission);
        if (JSON.toJSONString(permission).equals("{}")) {
            return true;
        }
        if (null == permission) {
            throw new ExceptionTokenInvalid("\u767b\u5f55\u8d85\u65f6\u6216\u6ca1\u6709\u767b\u5f55");
        }
        JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);
        AuthorizationInfo authorizationInfo = jwtTemplate.verifyJWT();
        if (permission.orLogin()) {
            return true;
        }
        if (permission.login()) {
            valiRole(authorizationInfo, permission, permission, methodName);
        }
        return true;
    }

    private void valiRole(AuthorizationInfo authorizationInfo, Permission classPermission, Permission methodPermission, String methodName) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid {
        // Array attributes fall back to the class when the method's array is empty, while system
        // and permissionIsFunctionName come from the method only.
        String[] permissions = methodPermission.permissions().length == 0 ? classPermission.permissions() : methodPermission.permissions();
        String[] roles = methodPermission.roles().length == 0 ? classPermission.roles() : methodPermission.roles();
        boolean system = methodPermission.system();
        String[] hasRole = methodPermission.hasRole().length == 0 ? classPermission.hasRole() : methodPermission.hasRole();
        boolean permissionIsFunctionName = methodPermission.permissionIsFunctionName();

        // A missing AuthorizationInfo or missing user both mean the caller is not logged in, which
        // is a token error rather than a permission error.
        if (null == authorizationInfo) {
            throw new ExceptionTokenInvalid("\u767b\u5f55\u8d85\u65f6\u6216\u6ca1\u6709\u767b\u5f55");
        }
        if (null == authorizationInfo.getUser()) {
            throw new ExceptionTokenInvalid("\u767b\u5f55\u8d85\u65f6\u6216\u6ca1\u6709\u767b\u5f55");
        }
        if (system) {
            if (!authorizationInfo.isSystem()) {
                throw new ExceptionTokenGroupInvalid("\u6743\u9650\u4e0d\u8db3");
            }
        }
        // An admin skips all role, permission and method-name checks, but only after the system
        // check has passed.
        if (authorizationInfo.isAdmin()) {
            return;
        }
        String[] userPermissions = authorizationInfo.getPermissions();
        String[] userRoles = authorizationInfo.getRoles();

        // integers[0] starts as the total number of required roles and permissions, and
        // integers[1] counts the ones the user holds. Each countMatches call adds to integers[1]
        // and lowers integers[0] on an empty entry. For example, roles {"a","b"} and permissions
        // {} against user roles {"a"} give a target of 2 and 1 match, so access is refused.
        Integer[] integers = countMatches(roles, userRoles, new Integer[]{permissions.length + roles.length, 0});
        integers = countMatches(permissions, userPermissions, integers);
        if (integers[0] != integers[1]) {
            throw new ExceptionTokenGroupInvalid("\u6743\u9650\u4e0d\u8db3");
        }

        //验证角色注解
        if (permissionIsFunctionName) {
            // Here the user's permission list must contain the handler method's exact name,
            // case-sensitive; a null list is refused outright.
            if (null == userPermissions) {
                throw new ExceptionTokenGroupInvalid("\u6743\u9650\u4e0d\u8db3");
            }
            for (String string : userPermissions) {
                if (string.equals(methodName)) {
                    return;
                }
            }
            throw new ExceptionTokenGroupInvalid("\u6743\u9650\u4e0d\u8db3");
        } else {
            // Any empty hasRole entry, or any entry the user holds, grants access. If hasRole is
            // empty on both annotations, the loop never runs and the request is refused.
            for (String role : hasRole) {
                if (Strings.isEmpty(role)) {
                    return;
                } else {
                    if (null == userRoles) {
                        throw new ExceptionTokenGroupInvalid("\u6743\u9650\u4e0d\u8db3");
                    }
                    if (Arrays.asList(userRoles).contains(role)) {
                        return;
                    }
                }
            }
            throw new ExceptionTokenGroupInvalid("\u6743\u9650\u4e0d\u8db3");
        }
    }

    // integers[0]: 需要匹配的数量，integers[1]: 已匹配的数量
    protected Integer[] countMatches(String[] ps, String[] users, Integer[] integers) throws ExceptionTokenGroupInvalid {
        // The user array is wrapped as a list only when it is first needed, so a null user array
        // is only an error when a non-empty name must be checked.
        List<String> ur = null;
        for (String role : ps) {
            // The first empty entry lowers the target by one and ends the scan of this array, so
            // later entries in the same array are not counted. For example, roles {""} with
            // permissions {"x"} gives a target of 2, lowered to 1, and one match on "x", so the
            // counts agree.
            if (Strings.isEmpty(role)) {
                integers[0]--;
                return integers;
            } else {
                if (null == users) {
                    throw new ExceptionTokenGroupInvalid("\u6743\u9650\u4e0d\u8db3");
                }
                if (null == ur) {
                    ur = Arrays.asList(users);
                }
                if (ur.contains(role)) {
                    integers[1]++;
                }
            }
        }
        return integers;
    }

    private String parseKey(String key, Method objMethod, Object[] objects, String an) throws ExceptionRediscacheKeyInvalid {
        // 获取被拦截方法参数名列表
        LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();
        // Each method parameter name becomes a SpEL variable bound to the argument at the same
        // index. For example, the key "#id" with id=5 evaluates to "5".
        String[] paraNameArr = discoverer.getParameterNames(objMethod);

        // 使用SPEL进行key的解析
        ExpressionParser parser = new SpelExpressionParser();
        // SPEL上下文
        StandardEvaluationContext context = new StandardEvaluationContext();
        // 把方法参数放入SPEL上下文中
        for (int i = 0; i < paraNameArr.length; i++) {
            context.setVariable(paraNameArr[i], objects[i]);
        }

        Object value = parser.parseExpression(key).getValue(context, Object.class);
        if (null == value) {
            // The error names the key text after its first "#", and a null result is rejected
            // rather than turned into a string.
            throw new ExceptionRediscacheKeyInvalid(an + " key() #{" + key.split("#")[1] + "} not is null!");
        }
        return value.toString();
    }

    private String valiCondition(String condition, String an) throws ExceptionRediscacheInvalid {
        //Spring Expression Language（SpEL）是Spring表达式语言，
        //主要用于获取运行中的对象机器属性
        // 在spring各个产品中以及十分广泛的应用
        ExpressionParser parser = new SpelExpressionParser();
        // The condition is evaluated without any context, so it can only use literals and static
        // expressions; for example, "1 > 0" yields "true".
        Expression expression = parser.parseExpression(condition);
        try {
            Object value = expression.getValue();
            if (null == value) {
                // This exception is thrown inside the try and caught below, so a null result is
                // reported as the same ExceptionRediscacheInvalid as any evaluation error.
                throw new ExceptionRediscacheKeyInvalid(an + " condition() #{" + condition.split("#")[1] + "} error!");
            }
            return value.toString();
        } catch (Exception e) {
            throw new ExceptionRediscacheInvalid(an + " condition() '" + condition + "' is error!");
        }
    }
}
