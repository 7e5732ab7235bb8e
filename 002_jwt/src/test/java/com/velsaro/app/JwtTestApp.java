/*
 * A Spring Boot test application that serves JwtTemplate's request-bound calls over HTTP, along
 * with endpoints that carry different @Permission attribute mixes. Every path under /auth goes
 * through AuthInterceptor, and every other path goes through ValiInterceptor. The nested
 * controllers are static, so scanning com.velsaro.app registers them as ordinary beans. The tests
 * below start this class as their Spring Boot configuration.
 */
package com.velsaro.app;

import com.velsaro.jwt.JwtTemplate;
import com.velsaro.jwt.entity.AuthorizationInfo;
import com.velsaro.jwt.filter.AuthInterceptor;
import com.velsaro.jwt.filter.ValiInterceptor;
import com.velsaro.jwt.permission.Permission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** An app that does not scan com.velsaro.jwt: JwtTemplate comes through the auto-configuration. */
@SpringBootApplication(scanBasePackages = {"com.velsaro.app", "com.velsaro.bean", "com.velsaro.redis"})
public class JwtTestApp implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new AuthInterceptor()).addPathPatterns("/auth/**");
        registry.addInterceptor(new ValiInterceptor()).excludePathPatterns("/auth/**");
    }

    /** JwtTemplate's jobs inside a request; the session to sign in comes as the request attribute "info". */
    @RestController
    @RequestMapping("/sign")
    public static class SignController {
        @Autowired
        private JwtTemplate jwtTemplate;

        @PostMapping("/PC")
        public String pc(@RequestAttribute AuthorizationInfo info) throws Exception {
            // Exceptions from JwtTemplate propagate out of the handler; NoRedisTest relies on this
            // to see ExceptionRedisInvalid.
            return jwtTemplate.createPCJWT(info);
        }

        @PostMapping("/PHONE")
        public String phone(@RequestAttribute AuthorizationInfo info) throws Exception {
            return jwtTemplate.createPhoneJWT(info);
        }

        @GetMapping("/token")
        public String token() {
            return jwtTemplate.getToken();
        }

        @GetMapping("/verify")
        public String verify() throws Exception {
            // Responds with only the UTag from the setting of the verified AuthorizationInfo.
            return jwtTemplate.verifyJWT().getSetting().getUTag();
        }

        @PostMapping("/out")
        public boolean out() throws Exception {
            // The boolean from clearRedisToken becomes the response body as it is.
            return jwtTemplate.clearRedisToken();
        }
    }

    // cls, body and page have no @Permission of their own, so the class-level roles = "staff" is
    // the only one on them.
    @Controller
    @Permission(roles = "staff")
    @RequestMapping("/p")
    public static class PermissionController {
        @ResponseBody
        @RequestMapping("/cls")
        public String cls() {
            return "ok";
        }

        @ResponseBody
        @PostMapping("/body")
        public String body(@RequestBody String body) {
            return body;
        }

        @GetMapping("/page")
        public ResponseEntity<String> page() {
            return ResponseEntity.ok("ok");
        }

        @Permission(roles = {}, hasRole = "a")
        @ResponseBody
        @GetMapping("/fallback")
        public String fallback() {
            return "ok";
        }

        @Permission(orLogin = true, roles = "x")
        @ResponseBody
        @GetMapping("/or")
        public String or() {
            return "ok";
        }

        @Permission(login = false, roles = "x")
        @ResponseBody
        @GetMapping("/free")
        public String free() {
            return "ok";
        }

        @Permission(roles = {"a", "b"}, permissions = "read")
        @ResponseBody
        @GetMapping("/all")
        public String all() {
            return "ok";
        }

        @Permission(system = true, permissionIsFunctionName = true)
        @ResponseBody
        @GetMapping("/report")
        public String report() {
            return "ok";
        }

        @Permission(roles = "x", redirect = "/denied")
        @ResponseBody
        @GetMapping("/redirect")
        public String redirect() {
            return "ok";
        }

        /**
         * The forward target carries its own query string, from=p.
         */
        @Permission(roles = "x", forward = "/sign-in?from=p")
        @ResponseBody
        @GetMapping("/forward")
        public String forward() {
            return "ok";
        }
    }

    @RestController
    @RequestMapping("/auth")
    public static class AuthController {
        /**
         * Only redirect is set, so roles and the other attributes keep their defaults.
         */
        @Permission(redirect = "/denied")
        @GetMapping("/redirect")
        public String redirect() {
            return "ok";
        }

        @Permission(forward = "/elsewhere")
        @GetMapping("/forward")
        public String forward() {
            return "ok";
        }

        /**
         * This uses the same roles as PermissionController's class annotation, but it sits behind
         * the other interceptor.
         */
        @Permission(roles = "staff")
        @GetMapping("/role")
        public String role() {
            return "ok";
        }
    }
}
