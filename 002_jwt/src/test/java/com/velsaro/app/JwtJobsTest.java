/*
 * Checks 002_jwt's JwtTemplate end to end through MockMvc: sign-in on each source, token lookup,
 * verification, renewal, refresh, sign-out and permissions. The test properties set the Redis
 * prefix "test", so the template's key prefix and every expected key start with "test:", and set
 * the secret the tests use to verify tokens with HMAC512. Sessions come from info with a per-run
 * uTag, and Redis is read through whichever client reports init() true, so subclasses only supply
 * connection properties. Refusals come back from call as exception classes.
 */
package com.velsaro.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.velsaro.exception.core.other.ExceptionJWTInvalid;
import com.velsaro.exception.core.other.ExceptionTokenGroupInvalid;
import com.velsaro.exception.core.other.ExceptionTokenInvalid;
import com.velsaro.jwt.JwtTemplate;
import com.velsaro.jwt.entity.AuthorizationInfo;
import com.velsaro.redis.cluster.service.JedisClusterTemplate;
import com.velsaro.redis.single.service.JedisTemplate;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.util.DigestUtils;
import org.springframework.web.util.NestedServletException;

import redis.clients.jedis.ShardedJedis;

/** Every job of 002_jwt through the app; the subclasses run it on a single Redis and on a Redis Cluster. */
@SpringBootTest(properties = {"single-redis.prefix=test", "jwt.secret=shared"})
@AutoConfigureMockMvc
abstract class JwtJobsTest {

    // Eight random characters per class load, appended to each uTag so this run's Redis keys stay
    // apart from those of earlier runs.
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @Autowired
    MockMvc mvc;
    @Autowired
    JwtTemplate jwt;
    @Autowired
    JedisTemplate single;
    @Autowired
    JedisClusterTemplate cluster;

    // Sessions get 30-second PC and phone times and domain localhost, and roles stay null when
    // none are given; fluentPut returns the JSONObject, so the user is built in one expression.
    static AuthorizationInfo info(String name, String... roles) {
        AuthorizationInfo info = new AuthorizationInfo();
        info.setUser(new JSONObject().fluentPut("name", name));
        info.setRoles(roles.length == 0 ? null : roles);
        info.getSetting().setUTag(name + "-" + RUN);
        info.getSetting().setDomain("localhost");
        info.getSetting().setPcTime(30);
        info.getSetting().setPhoneTime(30);
        return info;
    }

    // Handler and interceptor exceptions propagate from here wrapped in NestedServletException.
    MvcResult send(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn();
    }

    // Posts the session as the request attribute "info"; the body is the new token.
    String signIn(AuthorizationInfo info, String source) throws Exception {
        return send(post("/sign/" + source).requestAttr("info", info)).getResponse().getContentAsString();
    }

    /** The response's text, or the type of the exception that refused the request. */
    Object call(RequestBuilder request) throws Exception {
        // A refusal's wrapped cause is returned as its class so tests can compare it with
        // assertEquals; a normal response gives its body.
        try {
            return send(request).getResponse().getContentAsString();
        } catch (NestedServletException e) {
            return e.getCause().getClass();
        }
    }

    // Expected key: the "test:" prefix from single-redis.prefix, the version tag, "system:" or
    // "door:", the uTag, the MD5 hex of the token and the source. Example: user "pc" from PC gives
    // "test:USERLOGIN-TOKEN-VERSION-1.0:door:pc-" plus RUN, then "#", 32 hex digits and "#PC".
    String key(AuthorizationInfo info, String token, String source) {
        return "test:USERLOGIN-TOKEN-VERSION-1.0:" + (info.isSystem() ? "system:" : "door:") + info.getSetting().getUTag()
                + "#" + DigestUtils.md5DigestAsHex(token.getBytes(StandardCharsets.UTF_8)) + "#" + source;
    }

    // The cluster client is used whenever its init() returns true, otherwise the single client.
    String stored(String key) {
        return cluster.init() ? cluster.get(key) : single.get(key);
    }

    // Redis TTL is negative for a missing key or one without expiry, so the "> 0" checks also
    // prove the key exists and expires.
    long ttl(String key) {
        if (cluster.init()) {
            return cluster.getJedisCluster().ttl(key);
        }
        // Try-with-resources hands the pooled ShardedJedis back after the one call.
        try (ShardedJedis jedis = single.getShardedJedisPool().getResource()) {
            return jedis.ttl(key);
        }
    }

    @Test
    void jwtTemplateComesThroughTheAutoConfiguration() {
        // The template's key prefix carries the configured "test:" prefix, showing it was built
        // from these properties.
        assertEquals("test:USERLOGIN-TOKEN-VERSION-1.0:", jwt.getToken_key());
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void pcSignInStoresTheSessionSetsTheCookieAndWarnsOfALongToken(CapturedOutput output) throws Exception {
        AuthorizationInfo info = info("pc");
        MvcResult result = send(post("/sign/PC").requestAttr("info", info));
        String token = result.getResponse().getContentAsString();
        // Verifying with HMAC512 and the configured secret throws if the token was signed any
        // other way.
        JWT.require(Algorithm.HMAC512("shared")).build().verify(token);
        String key = key(info, token, "PC");
        assertEquals("pc", JSONObject.parseObject(stored(key)).getJSONObject("user").getString("name"));
        assertTrue(ttl(key) > 0 && ttl(key) <= 30);
        Cookie cookie = result.getResponse().getCookie("_.USR");
        assertEquals(token, cookie.getValue());
        assertEquals("localhost", cookie.getDomain());
        // The cookie's max age here equals the PC time, 30.
        assertEquals(30, cookie.getMaxAge());
        // A normal token leaves no "gt 4094" in the output; a 4000-character custom value makes
        // the next token long enough that it appears, while that sign-in still succeeds.
        assertFalse(output.getOut().contains("gt 4094"));
        info.setCustom(new String[]{new String(new char[4000]).replace('\0', 'c')});
        signIn(info, "PC");
        assertTrue(output.getOut().contains("gt 4094"));
    }

    @Test
    void phoneSignInStoresTheSessionWithoutCookie() throws Exception {
        AuthorizationInfo info = info("phone");
        MvcResult result = send(post("/sign/PHONE").requestAttr("info", info));
        assertNotNull(stored(key(info, result.getResponse().getContentAsString(), "PHONE")));
        assertNull(result.getResponse().getCookie("_.USR"));
        // An empty uTag is refused with ExceptionJWTInvalid.
        info.getSetting().setUTag("");
        assertEquals(ExceptionJWTInvalid.class, call(post("/sign/PHONE").requestAttr("info", info)));
    }

    @Test
    void tokenIsFoundInParameterHeaderAndCookie() throws Exception {
        // Expected lookup order: "Authorization" parameter, then "Authorization" header, then the
        // "_.USR" cookie, then a "_.USR" header.
        assertEquals("p", call(get("/sign/token").param("Authorization", "p").header("Authorization", "h")));
        assertEquals("h", call(get("/sign/token").header("Authorization", "h").cookie(new Cookie("_.USR", "c"))));
        assertEquals("c", call(get("/sign/token").cookie(new Cookie("_.USR", "c")).header("_.USR", "u")));
        assertEquals("u", call(get("/sign/token").header("_.USR", "u")));
    }

    @Test
    void verifyGivesTheSignedInUserUntilTheSessionIsGone() throws Exception {
        AuthorizationInfo info = info("verify");
        String token = signIn(info, "PHONE");
        assertEquals("verify", jwt.verifyJWT(token).getUser(JSONObject.class).getString("name"));
        // Deletes the session through whichever client is active, to simulate its loss.
        if (cluster.init()) {
            cluster.del(key(info, token, "PHONE"));
        } else {
            single.del(key(info, token, "PHONE"));
        }
        // With the session gone, the still-valid token gives null; a string that is not a token
        // gives null too.
        assertNull(jwt.verifyJWT(token));
        assertNull(jwt.verifyJWT("not a token"));
    }

    @Test
    void squeezeSignsOlderSessionsOut() throws Exception {
        AuthorizationInfo info = info("squeeze");
        // With squeeze on, a new sign-in from a source ends the older session from that source.
        info.getSetting().setSqueeze(true);
        String pc = signIn(info, "PC");
        String phone = signIn(info, "PHONE");
        String newPc = signIn(info, "PC");
        // The first check of the squeezed token throws and a repeat gives null.
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(pc));
        assertNull(jwt.verifyJWT(pc));
        assertNotNull(jwt.verifyJWT(phone));
        // With phoneAndPc false, a phone sign-in ends both the PC and the older phone sessions.
        info.getSetting().setPhoneAndPc(false);
        signIn(info, "PHONE");
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(newPc));
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(phone));
    }

    @Test
    void expiredTokenIsRenewedWhileTheSessionLives() throws Exception {
        AuthorizationInfo renew = info("renew");
        renew.getSetting().setPcTime(1);
        renew.getSetting().setPcAutoToken(true);
        String renewed = signIn(renew, "PC");
        // Only the renew session is refreshed to info's 30 seconds, so it outlives its 1-second
        // token.
        jwt.updateToken(key(renew, renewed, "PC"), info("renew"));
        AuthorizationInfo refuse = info("refuse");
        refuse.getSetting().setPcTime(1);
        String refused = signIn(refuse, "PC");
        AuthorizationInfo phone = info("renewphone");
        phone.getSetting().setPhoneTime(1);
        String gone = signIn(phone, "PHONE");
        // A second phone session with redisAuto off stores nothing and rests on the token alone.
        phone.getSetting().setRedisAuto(false);
        String plain = signIn(phone, "PHONE");
        // Waits past the 1-second lifetimes with margin, so each token here has expired.
        Thread.sleep(2100);
        // gone's session expired with its token, so it is refused.
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(gone));
        // The expired session-less token is renewed through /sign/verify: a new token comes back
        // in the "_.USR" header and verifies with the same uTag.
        String newPhone = send(get("/sign/verify").header("Authorization", plain)).getResponse().getHeader("_.USR");
        assertEquals("renewphone-" + RUN, jwt.verifyJWT(newPhone).getSetting().getUTag());
        MvcResult result = send(get("/sign/verify").header("Authorization", renewed));
        assertEquals("renew-" + RUN, result.getResponse().getContentAsString());
        // The renewed PC token arrives in the cookie and differs from the old one, with its own
        // session stored.
        String newToken = result.getResponse().getCookie("_.USR").getValue();
        assertNotEquals(renewed, newToken);
        assertNotNull(stored(key(renew, newToken, "PC")));
        // Without pcAutoToken the expired token is refused.
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(refused));
    }

    @Test
    void refreshReplacesTheSessionAndResetsItsTime() throws Exception {
        AuthorizationInfo info = info("refresh");
        String token = signIn(info, "PC");
        String key = key(info, token, "PC");
        assertEquals(key, jwt.getRedisKey(token));
        AuthorizationInfo changed = info("refresh", "editor");
        changed.getSetting().setPcTime(100);
        // updateToken with a PC time of 100 replaces the session under the same key and resets its
        // TTL above info's 30.
        jwt.updateToken(key, changed);
        assertEquals("editor", jwt.verifyJWT(token).getRoles()[0]);
        assertTrue(ttl(key) > 30);
        // A key that was never stored makes updateToken throw ExceptionJWTInvalid.
        assertThrows(ExceptionJWTInvalid.class, () -> jwt.updateToken(key + "x", changed));
    }

    @Test
    void signOutDeletesTheSession() throws Exception {
        AuthorizationInfo info = info("out");
        String token = signIn(info, "PC");
        // Sign-out here finds the token in the "_.USR" cookie.
        assertEquals("true", call(post("/sign/out").cookie(new Cookie("_.USR", token))));
        assertNull(stored(key(info, token, "PC")));
        assertNull(jwt.verifyJWT(token));
    }

    @Test
    void permissionCheckFallsBackToTheClassValuesAlsoForABody() throws Exception {
        String staffA = signIn(info("staffa", "staff", "a"), "PC");
        String onlyA = signIn(info("onlya", "a"), "PC");
        assertEquals("ok", call(get("/p/cls").header("Authorization", staffA)));
        assertEquals(ExceptionTokenInvalid.class, call(get("/p/cls")));
        // /p/fallback is expected to pass a user holding both staff and a, and to refuse one
        // holding only a or only staff.
        assertEquals("ok", call(get("/p/fallback").header("Authorization", staffA)));
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/fallback").header("Authorization", onlyA)));
        String staff = signIn(info("staff", "staff"), "PC");
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/fallback").header("Authorization", staff)));
        // Roles named in the request body grant nothing; with no token the request fails with
        // ExceptionTokenInvalid.
        assertEquals(ExceptionTokenInvalid.class, call(post("/p/cls").content("{\"roles\":[\"x\"]}")));
        assertEquals("{\"a\":1}", call(post("/p/body").header("Authorization", staff).content("{\"a\":1}")));
        assertEquals("ok", call(get("/p/or")));
        assertEquals("ok", call(get("/p/free")));
        // Ask-Type is "true" for the @ResponseBody handler and "false" for the ResponseEntity
        // page.
        assertEquals("true", send(get("/p/cls").header("Authorization", staff)).getResponse().getHeader("Ask-Type"));
        assertEquals("false", send(get("/p/page").header("Authorization", staff)).getResponse().getHeader("Ask-Type"));
    }

    @Test
    void permissionRulesForRolesPermissionsSystemAndAdmin() throws Exception {
        AuthorizationInfo reader = info("reader", "a", "b");
        reader.setPermissions(new String[]{"read"});
        // /p/all passes roles a and b with permission read but refuses a and b with no
        // permissions; an admin needs neither.
        assertEquals("ok", call(get("/p/all").header("Authorization", signIn(reader, "PC"))));
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/all").header("Authorization", signIn(info("ab", "a", "b"), "PC"))));
        AuthorizationInfo admin = info("admin");
        admin.setAdmin(true);
        assertEquals("ok", call(get("/p/all").header("Authorization", signIn(admin, "PC"))));
        AuthorizationInfo system = info("system");
        system.setSystem(true);
        system.setPermissions(new String[]{"report"});
        // /p/report needs the system flag together with the report permission; either one alone is
        // refused.
        assertEquals("ok", call(get("/p/report").header("Authorization", signIn(system, "PC"))));
        system.setPermissions(new String[]{"other"});
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/report").header("Authorization", signIn(system, "PC"))));
        system.setSystem(false);
        system.setPermissions(new String[]{"report"});
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/report").header("Authorization", signIn(system, "PC"))));
    }

    @Test
    void refusalRedirectsOrForwardsWithItsReason() throws Exception {
        MvcResult redirected = send(get("/p/redirect").header("Authorization", signIn(info("staffr", "staff"), "PC")));
        // The redirect value is reached by a server-side forward with msg appended and no body
        // written.
        assertTrue(redirected.getResponse().getForwardedUrl().startsWith("/denied?msg="));
        assertEquals("", redirected.getResponse().getContentAsString());
        MvcResult forwarded = send(get("/p/forward"));
        // The forward value becomes a client redirect; its existing query makes msg follow "&".
        assertTrue(forwarded.getResponse().getRedirectedUrl().startsWith("/sign-in?from=p&msg="));
        assertEquals("", forwarded.getResponse().getContentAsString());
    }

    @Test
    void authInterceptorLetsOnlyUsersWithTheRolesThrough() throws Exception {
        MvcResult redirected = send(get("/auth/redirect"));
        // Under AuthInterceptor a refusal with no token forwards to the redirect value exactly,
        // with no msg, and still sets Ask-Type.
        assertEquals("/denied", redirected.getResponse().getForwardedUrl());
        assertEquals("true", redirected.getResponse().getHeader("Ask-Type"));
        assertEquals("", redirected.getResponse().getContentAsString());
        MvcResult forwarded = send(get("/auth/forward"));
        assertEquals("/elsewhere", forwarded.getResponse().getRedirectedUrl());
        assertEquals("", forwarded.getResponse().getContentAsString());
        assertEquals(ExceptionTokenInvalid.class, call(get("/auth/role")));
        assertEquals("ok", call(get("/auth/role").header("Authorization", signIn(info("authstaff", "staff"), "PC"))));
        // A signed-in user lacking the role is refused with ExceptionTokenInvalid here.
        assertEquals(ExceptionTokenInvalid.class, call(get("/auth/role").header("Authorization", signIn(info("authother"), "PC"))));
    }
}
