/*
 * Enforces Permission annotations on Spring MVC handler methods by verifying the caller's JWT and
 * checking its system flag, roles, permissions or the handler's method name. preHandle takes the
 * method annotation, or the class one when the method has none, then reads the request body. An
 * empty body goes to direct, which can forward or redirect with an encoded msg parameter on
 * failure. A non-empty body goes to valiBoard, which lets failures propagate as exceptions. Both
 * verify the token through the JwtTemplate bean and delegate the rule checks to valiRole, which
 * uses countMatches to tally the listed roles and permissions the user holds.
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
import org.springframework.beans.BeanUtils;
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

public class ValiInterceptor extends HandlerInterceptorAdapter{
  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
    throws Exception {

  }

  @Override
  public void postHandle(HttpServletRequest req, HttpServletResponse resp, Object handler, ModelAndView mv)
    throws Exception {

  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)throws Exception {
    // Handlers that are not HandlerMethod instances pass through unchecked.
    if (handler instanceof HandlerMethod) {
      HandlerMethod hm = (HandlerMethod) handler;
      Class<?> clazz = hm.getBeanType();
      Method m = hm.getMethod();
      if (clazz != null && m != null) {
        boolean isClzController = clazz.isAnnotationPresent(Controller.class);
        boolean isClzRestController = clazz.isAnnotationPresent(RestController.class);
        // The Ask-Type header set below is "true" when the method has @ResponseBody or the class
        // has @RestController, and "false" otherwise.
        boolean isMethodResponseBody = m.isAnnotationPresent(ResponseBody.class);
        // 判断是否是返回json的请求
        response.setHeader("Ask-Type",
          isMethodResponseBody ? "true" :
            isMethodResponseBody ? "false" :
              isClzRestController ? "true" :
                isClzController ? "false" : "false");
        //Class上是否存在@Permission注解
        boolean isClzAnnotation = clazz.isAnnotationPresent(Permission.class);
        //方法上是否存在@Permission注解
        boolean isMethodAnnotation = m.isAnnotationPresent(Permission.class);
        Permission classPermission   = null,
          methodPermission  = null;
        if (isMethodAnnotation) {
          methodPermission = m.getAnnotation(Permission.class);
        }
        if(isClzAnnotation) {
          classPermission   = clazz.getAnnotation(Permission.class);
        }
        // When both annotations exist, the class one's properties are passed to
        // BeanUtils.copyProperties with the method one as target, and the method annotation is
        // used; with only a class annotation, that one is used as-is.
        if(null!=methodPermission&&null!=classPermission){
          BeanUtils.copyProperties(classPermission,methodPermission);
        }else if(null==methodPermission&&null!=classPermission){
          methodPermission = classPermission;
        }
        Permission permission = methodPermission;
        if (null != permission) {
          // The whole body is read into memory in 1024-byte chunks and decoded as UTF-8; the loop
          // stops as soon as read returns 0 or -1.
          ServletInputStream servletInputStream = request.getInputStream();
          StringBuffer content = new StringBuffer();
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          byte b[] = new byte[1024];
          int lens = -1;
          while ((lens = servletInputStream.read(b)) > 0) {
            bytes.write(b, 0, lens);
          }
          content.append(bytes.toString("UTF-8"));
          // An empty body selects direct, which may forward or redirect; any other body selects
          // valiBoard. The body's contents only choose the path and are not parsed here.
          if(TypeConvert.isNull(content)){
            return direct(permission, hm.getMethod().getName(), request, response);
          }else{
            return valiBoard(permission, hm.getMethod().getName());
          }
        }else{
          return true;
        }
      }
    }
    return true;
  }

  /**
   *@param permission 获取方法的元数据
   *@param request  请求对象
   *@return boolean 是否返回true
   */
  public boolean direct(Permission permission, String methodName, HttpServletRequest request,HttpServletResponse response)
    throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
    // The token is verified before orLogin is read, so verifyJWT runs even for requests that
    // orLogin admits.
    JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);
    AuthorizationInfo authorizationInfo= jwtTemplate.verifyJWT();
    boolean orLogin = permission.orLogin();
    if(orLogin) {
      return true;
    }
    boolean login = permission.login();
    if(login) {
      // With a redirect target, a failing valiRole forwards server-side to that path with the
      // exception message URL-encoded as msg, e.g. "/login" becomes "/login?msg=..." and
      // "/login?a=1" becomes "/login?a=1&msg=..."; dispatch errors are swallowed and false is
      // returned.
      if(!TypeConvert.isNull(permission.redirect())) {
        try {
          valiRole(authorizationInfo,permission,methodName);
        } catch (Exception e) {
          try {
            request.getRequestDispatcher(permission.redirect().contains("?")?permission.redirect()+"&msg="+ URLEncoder.encode(e.getMessage(),"UTF-8"):permission.redirect()+"?msg="+URLEncoder.encode(e.getMessage(),"UTF-8")).forward(request, response);
          } catch (ServletException e1) {
          } catch (IOException e1) {
          }
          return false;
        }
      }
      // A forward target is handled the same way but through sendRedirect to the client; it is
      // reached only when the redirect branch passed or was not configured.
      if(!TypeConvert.isNull(permission.forward())) {
        try {
          valiRole(authorizationInfo,permission,methodName);
        } catch (Exception e) {
          try {
            response.sendRedirect(permission.forward().contains("?")?permission.forward()+"&msg="+URLEncoder.encode(e.getMessage(),"UTF-8"):permission.forward()+"?msg="+URLEncoder.encode(e.getMessage(),"UTF-8"));
          } catch (IOException e1) {

          }
          return false;
        }
      }
      // With no target, or after the branches above passed, valiRole runs again and any failure
      // propagates as an exception; with both targets set and a permitted user, valiRole executes
      // three times.
      valiRole(authorizationInfo,permission,methodName);
    }
    return true;
  }

  /**
   * board parses a JSON string into a Permission and applies valiBoard to it; a null parse result
   * is reported as ExceptionTokenInvalid.
   */
  public boolean board(StringBuffer content, String methodName) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
    Permission permission = JSON.parseObject(content.toString(), Permission.class);
    if(null==permission) {
      throw new ExceptionTokenInvalid("登录超时或没有登录");
    }
    return valiBoard(permission, methodName);
  }

  private boolean valiBoard(Permission permission, String methodName) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
    JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);
    // Same order as direct (verify, then orLogin, then login) but with no redirects, so failures
    // reach the caller as exceptions.
    AuthorizationInfo authorizationInfo = jwtTemplate.verifyJWT();
    boolean orLogin = permission.orLogin();
    if(orLogin) {
      return true;
    }
    boolean login = permission.login();
    if(login) {
      valiRole(authorizationInfo,permission,methodName);
    }
    return true;
  }
  //验证权限
  private void valiRole(AuthorizationInfo authorizationInfo,Permission permission,String methodName) throws ExceptionTokenInvalid, ExceptionTokenGroupInvalid {
    String[] permissions = permission.permissions();
    String[] roles = permission.roles();
    boolean	system = permission.system();
    String[] hasRole = permission.hasRole();
    boolean permissionIsFunctionName = permission.permissionIsFunctionName();
    // Checks run in a fixed order: missing info or user means not logged in, then a required
    // system flag is enforced, then admin users skip all role and permission rules.
    if(null==authorizationInfo){
      throw new ExceptionTokenInvalid("登录超时或没有登录");
    }
    if(null==authorizationInfo.getUser()){
      throw new ExceptionTokenInvalid("登录超时或没有登录");
    }
    if(system&&!authorizationInfo.isSystem()){
      throw new ExceptionTokenGroupInvalid("权限不足");
    }
    if(authorizationInfo.isAdmin()){
      return ;
    }

    String[] userPermissions = authorizationInfo.getPermissions();
    String[] userRoles = authorizationInfo.getRoles();
    // integers[0] starts as the count of listed roles plus permissions and integers[1] as zero.
    // countMatches lowers the first for an empty entry and raises the second for each entry the
    // user holds. Example: roles={"editor"}, permissions={""}, user holds editor: [2,0] becomes
    // [2,1], then [1,1].
    Integer[] integers = countMatches(roles,userRoles,new Integer[]{permissions.length+roles.length,0});
    integers = countMatches(permissions,userPermissions,integers);
    // The two Integer slots are compared with !=; a mismatch raises ExceptionTokenGroupInvalid
    // before the method-name or hasRole rule is consulted.
    if(integers[0]!=integers[1]){
      throw new ExceptionTokenGroupInvalid("权限不足");
    }else if(permissionIsFunctionName){
      if(null==userPermissions){
        throw new ExceptionTokenGroupInvalid("权限不足");
      }
      for (String string : userPermissions) {
        if(string.equals(methodName)){
          return;
        }
      }
      throw new ExceptionTokenGroupInvalid("权限不足");
    }else{
      // Otherwise hasRole is scanned in order: the first empty entry passes, a null user role list
      // fails, a contained role passes, and an empty hasRole array or no match ends in
      // ExceptionTokenGroupInvalid.
      for (String role : hasRole) {
        if(Strings.isEmpty(role)){
          return;
        }
        if(null==userRoles){
          throw new ExceptionTokenGroupInvalid("权限不足");
        }
        if(Arrays.asList(userRoles).contains(role)){
          return;
        }
      }
      throw new ExceptionTokenGroupInvalid("权限不足");
    }
  }
  //结算权限
  protected Integer[] countMatches(String[] ps,String[] users,Integer[] integers) throws ExceptionTokenGroupInvalid {
    List<String> ur = null;
    // An empty entry lowers integers[0] by one and returns at once, so later entries in the same
    // array are neither counted nor matched. For {"", "x"} the total still includes "x". A
    // non-empty entry with a null user list throws, and the list view over users is built once, on
    // first need.
    for (String role : ps) {
      if(Strings.isEmpty(role)){
        integers[0]=integers[0]-1;
        return integers;
      }
      if(null==users){
        throw new ExceptionTokenGroupInvalid("权限不足");
      }
      if(null==ur){
        ur = Arrays.asList(users);
      }
      if(ur.contains(role)) {
        integers[1]=integers[1]+1;
      }
    }
    return integers;
  }
  @SuppressWarnings("unused")
  private String parseKey(String key, Method objMethod, Object[] objects,String an) throws ExceptionRediscacheKeyInvalid {
    LocalVariableTableParameterNameDiscoverer discoverer =
      new LocalVariableTableParameterNameDiscoverer();

    // Parameter names come from the class's local variable debug table. Each name is bound as a
    // SpEL variable to the argument at the same index, so objects must be at least as long as the
    // names array.
    String[] paraNameArr = discoverer.getParameterNames(objMethod);

    ExpressionParser parser = new SpelExpressionParser();
    StandardEvaluationContext context = new StandardEvaluationContext();

    for(int i = 0 ; i < paraNameArr.length ; i++){
      context.setVariable(paraNameArr[i], objects[i]);
    }
    // key is evaluated against those variables, e.g. "#id" resolves to the argument named id; a
    // null result throws with the text after the first '#' in the message.
    Object value = parser.parseExpression(key).getValue(context,Object.class);
    if(null==value){
      throw new ExceptionRediscacheKeyInvalid(an+" key() #{" +key.split("#")[1] +"} not is null!");
    }
    return value.toString();
  }
  private String valiCondition(String condition,String an) throws ExceptionRediscacheInvalid {
    ExpressionParser parser = new SpelExpressionParser();
    // Parsing happens outside the try, so a syntax error propagates unchanged. The expression is
    // evaluated with no variables, and an exception raised during evaluation is rethrown as
    // ExceptionRediscacheInvalid carrying the full condition text.
    Expression expression = parser.parseExpression(condition);
    try {
      Object value = expression.getValue();
      if(null==value){
        throw new ExceptionRediscacheKeyInvalid(an+" condition() #{" +condition.split("#")[1] +"} error!");
      }
      return value.toString();
    } catch (Exception e) {
      throw new ExceptionRediscacheInvalid(an+" condition() '"+condition+"' is error!");
    }
  }
}
