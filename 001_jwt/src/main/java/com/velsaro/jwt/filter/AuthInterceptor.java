/*
 * Guards Spring MVC handler methods that carry a Permission annotation by checking the caller's
 * JWT before the handler runs. preHandle takes the annotation from the handler method, or from its
 * class when the method has none, and hands it to roleVali. roleVali skips the check when login is
 * off or orLogin is on. Otherwise it verifies the token through the JwtTemplate bean and checks it
 * with Authorization.allows, built from the annotation's login, system, role and permission
 * settings. On failure, redirect either sends the request to a configured target, and preHandle
 * returns false, or throws ExceptionTokenInvalid.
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

public class AuthInterceptor extends HandlerInterceptorAdapter{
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
    // Handlers that are not HandlerMethod instances pass through unchecked with true.
    if (handler instanceof HandlerMethod) {
      HandlerMethod hm = (HandlerMethod) handler;
      Class<?> clazz = hm.getBeanType();
      Method m = hm.getMethod();

      if (clazz != null && m != null) {
        boolean isClzController = clazz.isAnnotationPresent(Controller.class);
        boolean isClzRestController = clazz.isAnnotationPresent(RestController.class);
        // The Ask-Type header set below is "true" when the method has @ResponseBody or the class
        // has @RestController, and "false" in every other case, including plain @Controller
        // classes.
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
        // A method-level Permission takes precedence; the class-level one is used only when the
        // method has none, and the two are never merged here.
        Permission permission = null;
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

	/**
	 *@param permission 获取元数据
	 *@param request  请求对象
	 *@param response 响应对象
	 *@return boolean 是否返回true
	 */
	public boolean roleVali(Permission permission, HttpServletRequest request, HttpServletResponse response)
    throws ExceptionTokenInvalid, IOException, ServletException, ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
		// JwtTemplate is looked up through BeanContextHolder on every call rather than held in a
		// field.
		JwtTemplate jwtTemplate = BeanContextHolder.getApplicationContext().getBean(JwtTemplate.class);
		boolean login =  permission.login();
		boolean orLogin = permission.orLogin();
		boolean system =  permission.system();
		String[] roles =  permission.roles();
		String[] permissions = permission.permissions();
		boolean permissionIsFunctionName = permission.permissionIsFunctionName();
		// Either login=false or orLogin=true lets the request through without reading or verifying
		// any token.
		if (!login || orLogin) {
			return true;
		}
		Authorization authorization = new Authorization();
		authorization.setLogin(login);
		authorization.setSystem(system);
		authorization.setOrLogin(orLogin);
		authorization.setRoles(roles);
		authorization.setPermissions(permissions);
		authorization.setPermissionIsFunctionName(permissionIsFunctionName);
		// The token comes from jwtTemplate.getToken(), which is given no request argument; the
		// request passed to roleVali is only used by redirect.
		authorization.setToken(jwtTemplate.getToken());
    ResultDataWrap resultDataWrap = new ResultDataWrap();
		AuthorizationInfo authorizationInfo = jwtTemplate.verifyJWT(authorization.getToken());
		// userInfo is stored only when allows accepts the verified info; otherwise the entry is
		// absent and the userInfo check below sends the request to redirect.
		if (authorization.allows(authorizationInfo)) {
			resultDataWrap.put("userInfo", authorizationInfo);
		}
		// Two separate failure paths both end in redirect with flag=false: a result code other
		// than c_200 on the wrapper, or a missing userInfo entry.
		if(resultDataWrap.getResultCode()!= ResultCode.c_200){
			this.redirect(permission,request,response,false);
			return false;
		}
		JSONObject jsonObject = resultDataWrap.getJSONObject("userInfo");
		if (TypeConvert.isNull(jsonObject)){
			this.redirect(permission,request,response,false);
			return false;
		}
		return true;
	}

	/**
	 * 重定向地址
	 * @param permission 元数据
	 * @param request 请求对象
	 * @param response 响应对象
	 * @param flag 是否需要超时抛出异常
	 * @throws ExceptionTokenInvalid
	 * @throws IOException
	 * @throws ServletException
	 */
	private void redirect(Permission permission, HttpServletRequest request, HttpServletResponse response,boolean flag) throws ExceptionTokenInvalid, IOException, ServletException {
		// The redirect() value is dispatched server-side with RequestDispatcher.forward, while the
		// forward() value is sent to the client with sendRedirect; redirect() wins when both are
		// set.
		if(!TypeConvert.isNull(permission.redirect())) {
			request.getRequestDispatcher(permission.redirect()).forward(request, response);
		}else if(!TypeConvert.isNull(permission.forward())) {
			response.sendRedirect(permission.forward());
		}else if(!flag){
			// With neither target configured and flag false, the failure surfaces as
			// ExceptionTokenInvalid; with flag true nothing happens and the caller's return value
			// decides.
			throw new ExceptionTokenInvalid("登录超时或没有登录");
		}
  }

}
