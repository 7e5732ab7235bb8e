/*
 * Sign-in, current-user, admin and sign-out endpoints built on JwtTemplate. login builds an
 * AuthorizationInfo from its parameters and the example.domain setting and returns the signed
 * token. The other three endpoints carry @Permission, and me and logout read the session of the
 * current request.
 */
package com.velsaro.example;

import com.alibaba.fastjson.JSONObject;
import com.velsaro.jwt.JwtTemplate;
import com.velsaro.jwt.entity.AuthorizationInfo;
import com.velsaro.jwt.permission.Permission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    @Autowired
    private JwtTemplate jwtTemplate;

    /**
     * There is no default in the placeholder, so startup fails when example.domain is not set.
     */
    @Value("${example.domain}")
    private String domain;

    /** Signs the user in from a PC (the token also comes as the _.USR cookie) or a phone; gives the token. */
    @PostMapping("/login")
    public String login(@RequestParam String user, @RequestParam(defaultValue = "pc") String source,
                        @RequestParam(required = false) String[] roles) throws Exception {
        JSONObject userJson = new JSONObject();
        userJson.put("name", user);
        AuthorizationInfo info = new AuthorizationInfo();
        info.setUser(userJson);
        // roles stays null when the request has no roles parameter, and it is passed on unchanged.
        info.setRoles(roles);
        // The user name doubles as the UTag, so two sign-ins with the same name share that tag.
        info.getSetting().setUTag(user);
        info.getSetting().setDomain(domain);
        // Only the exact value "phone" takes the phone route; "PHONE", "pc" or anything else signs
        // in as PC.
        return "phone".equals(source) ? jwtTemplate.createPhoneJWT(info) : jwtTemplate.createPCJWT(info);
    }

    @Permission
    @GetMapping("/me")
    public AuthorizationInfo me() throws Exception {
        return jwtTemplate.verifyJWT();
    }

    @Permission(roles = "admin")
    @GetMapping("/admin")
    public String admin() {
        return "Welcome, admin";
    }

    @Permission
    @PostMapping("/logout")
    public boolean logout() throws Exception {
        return jwtTemplate.clearRedisToken();
    }
}
