/*
 * Drives the library's sign-in, token lookup, verification, renewal, refresh, sign-out and
 * permission checks end to end with MockMvc through the JwtTestApp routes, and calls JwtTemplate
 * directly where no request is needed. Each test signs in sessions built by info, then reads what
 * landed in Redis through helpers that pick the cluster or the single client at run time, so
 * subclasses only supply connection properties. The secret "shared" set in the test properties
 * lets tests verify tokens themselves. Refusals are read back as exception classes, so assertions
 * compare types rather than messages.
 */
package com.velsaro.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.velsaro.jwt.entity.AuthorizationInfo;
import com.velsaro.redis.cluster.service.JedisClusterTemplate;
import com.velsaro.redis.single.service.JedisTemplate;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.util.DigestUtils;
import org.springframework.web.util.NestedServletException;

import redis.clients.jedis.ShardedJedis;

/** Every job of 001_jwt through the app; the subclasses run it on a single Redis and on a Redis Cluster. */
@SpringBootTest(properties = "jwt.secret=shared")
@AutoConfigureMockMvc
abstract class JwtJobsTest {

    /**
     * Eight characters from a random UUID, fixed once per class load and appended to each uTag, so
     * this run's sessions and Redis keys don't share names with those left by earlier runs.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @Autowired
    MockMvc mvc;
    @Autowired
    JwtTemplate jwt;
    /**
     * Both Redis clients are injected; the helpers below decide at each call which one is in use.
     */
    @Autowired
    JedisTemplate single;
    @Autowired
    JedisClusterTemplate cluster;

    /**
     * Builds a session with a 30-second PC and phone time and domain localhost, the values the TTL
     * and cookie assertions check. With no roles given, roles stay null rather than an empty
     * array, which is how the "noroles" and "authother" users are made roleless. Example:
     * info("staff", "staff") yields uTag "staff-" plus RUN and roles ["staff"].
     */
    static AuthorizationInfo info(String name, String... roles) {
        AuthorizationInfo info = new AuthorizationInfo();
        JSONObject user = new JSONObject();
        user.put("name", name);
        info.setUser(user);
        info.setRoles(roles.length == 0 ? null : roles);
        info.getSetting().setUTag(name + "-" + RUN);
        info.getSetting().setDomain("localhost");
        info.getSetting().setPcTime(30);
        info.getSetting().setPhoneTime(30);
        return info;
    }

    /**
     * Posts the session as the request attribute "info", the way SignController takes it; source
     * must be exactly "PC" or "PHONE" to match its mappings.
     */
    MvcResult signInResult(AuthorizationInfo info, String source) throws Exception {
        return mvc.perform(post("/sign/" + source).requestAttr("info", info)).andReturn();
    }

    /**
     * The body is the new token that SignController returns.
     */
    String signIn(AuthorizationInfo info, String source) throws Exception {
        return signInResult(info, source).getResponse().getContentAsString();
    }

    /** The response's text, or the type of the exception that refused the request. */
    Object call(RequestBuilder request) throws Exception {
        // MockMvc rethrows an exception from a handler or interceptor wrapped in
        // NestedServletException; returning the cause's class lets assertEquals compare refusals
        // with exception classes, while a normal response gives its body as a String.
        try {
            return mvc.perform(request).andReturn().getResponse().getContentAsString();
        } catch (NestedServletException e) {
            return e.getCause().getClass();
        }
    }

    /**
     * Rebuilds the key a session is expected under: the version tag, "system:" or "door:" by the
     * system flag, the uTag, the MD5 hex of the token and the source. Example: a non-system "pc"
     * user signed in from PC gives "USERLOGIN-TOKEN-VERSION-1.0:door:pc-" plus RUN, then "#", 32
     * hex digits and "#PC". Tests compare this with getRedisKey, so both must follow the same
     * layout.
     */
    String key(AuthorizationInfo info, String token, String source) {
        return "USERLOGIN-TOKEN-VERSION-1.0:" + (info.isSystem() ? "system:" : "door:") + info.getSetting().getUTag()
                + "#" + DigestUtils.md5DigestAsHex(token.getBytes(StandardCharsets.UTF_8)) + "#" + source;
    }

    /**
     * The cluster client is used whenever its init() returns true, otherwise the single client;
     * tests expect null once a key is gone.
     */
    String stored(String key) {
        return cluster.init() ? cluster.get(key) : single.get(key);
    }

    /**
     * Redis TTL gives seconds left and a negative number for a missing key or one without expiry,
     * so the "> 0" checks also prove the key exists and expires.
     */
    long ttl(String key) {
        if (cluster.init()) {
            return cluster.getJedisCluster().ttl(key);
        }
        // Try-with-resources closes the pooled ShardedJedis after the one TTL call, handing it
        // back to the pool.
        try (ShardedJedis jedis = single.getShardedJedisPool().getResource()) {
            return jedis.ttl(key);
        }
    }

    /**
     * Removes a session without going through the library, to simulate its loss or expiry.
     */
    void delete(String key) {
        if (cluster.init()) {
            cluster.del(key);
        } else {
            single.del(key);
        }
    }

    @Test
    void pcSignInStoresTheSessionAndSetsTheCookie() throws Exception {
        AuthorizationInfo info = info("pc");
        MvcResult result = signInResult(info, "PC");
        String token = result.getResponse().getContentAsString();
        // Verification with HMAC256 and the jwt.secret value throws if the token was signed any
        // other way, so reaching the next line is itself the check.
        JWT.require(Algorithm.HMAC256("shared")).build().verify(token);
        String key = key(info, token, "PC");
        assertEquals("pc-" + RUN, JSONObject.parseObject(stored(key)).getJSONObject("setting").getString("uTag"));
        // info's PC time of 30 seconds bounds the key's TTL.
        assertTrue(ttl(key) > 0 && ttl(key) <= 30);
        Cookie cookie = result.getResponse().getCookie("_.USR");
        assertEquals(token, cookie.getValue());
        assertEquals("localhost", cookie.getDomain());
        assertEquals("/", cookie.getPath());
        // The cookie outlives the session: its max age is the PC time plus 86400, here 86430.
        assertEquals(30 + 86400, cookie.getMaxAge());
    }

    @Test
    void phoneSignInStoresTheSessionWithoutCookie() throws Exception {
        AuthorizationInfo info = info("phone");
        // A phone time of 20, unlike info's 30, shows that the phone time and not the PC time sets
        // this TTL.
        info.getSetting().setPhoneTime(20);
        MvcResult result = signInResult(info, "PHONE");
        String key = key(info, result.getResponse().getContentAsString(), "PHONE");
        assertTrue(ttl(key) > 0 && ttl(key) <= 20);
        // Phone tokens come back only in the body; no "_.USR" cookie is set.
        assertNull(result.getResponse().getCookie("_.USR"));
    }

    @Test
    void signInNeedsRedisUTagAndDomain() throws Exception {
        AuthorizationInfo noDomain = info("nodomain");
        noDomain.getSetting().setDomain(null);
        // A PC sign-in without domain and a phone sign-in without uTag are both refused with
        // ExceptionJWTInvalid.
        assertEquals(ExceptionJWTInvalid.class, call(post("/sign/PC").requestAttr("info", noDomain)));
        AuthorizationInfo noUTag = info("notag");
        noUTag.getSetting().setUTag(null);
        assertEquals(ExceptionJWTInvalid.class, call(post("/sign/PHONE").requestAttr("info", noUTag)));
        // The same domain-less session still signs in from PHONE, so only the PC route demands a
        // domain.
        assertNotEquals("", signIn(noDomain, "PHONE"));
    }

    @Test
    void tokenIsFoundInParameterHeaderAndCookie() throws Exception {
        // Expected lookup order: the "Authorization" parameter beats the "Authorization" header,
        // which beats the "_.USR" cookie, which beats a "_.USR" header.
        assertEquals("p", call(get("/sign/token").param("Authorization", "p").header("Authorization", "h")));
        assertEquals("h", call(get("/sign/token").header("Authorization", "h").cookie(new Cookie("_.USR", "c"))));
        assertEquals("c", call(get("/sign/token").cookie(new Cookie("_.USR", "c")).header("_.USR", "u")));
        assertEquals("u", call(get("/sign/token").header("_.USR", "u")));
        // With none of them present the handler writes an empty body.
        assertEquals("", call(get("/sign/token")));
        // Called from the test thread, outside any request, getToken gives null.
        assertNull(jwt.getToken());
    }

    @Test
    void verifyGivesTheSignedInUserUntilTheSessionIsGone() throws Exception {
        AuthorizationInfo info = info("verify");
        String token = signIn(info, "PC");
        // With an explicit token, verifyJWT works outside a request and gives back the stored
        // session's user.
        assertEquals("verify", jwt.verifyJWT(token).getUser(JSONObject.class).getString("name"));
        // Without an argument, verifyJWT reads the token from the request, here the cookie, and
        // the route answers with the uTag.
        assertEquals("verify-" + RUN, call(get("/sign/verify").cookie(new Cookie("_.USR", token))));
        delete(key(info, token, "PC"));
        // Once the Redis key is deleted, the unexpired token alone is no longer accepted;
        // verifyJWT gives null rather than throwing.
        assertNull(jwt.verifyJWT(token));
        assertNull(jwt.verifyJWT(""));
        AuthorizationInfo noRedis = info("noredis", "a");
        // With redisAuto off nothing is stored, yet verifyJWT still returns the roles, which then
        // come from the token itself.
        noRedis.getSetting().setRedisAuto(false);
        String plain = signIn(noRedis, "PC");
        assertNull(stored(key(noRedis, plain, "PC")));
        assertEquals("a", jwt.verifyJWT(plain).getRoles()[0]);
    }

    @Test
    void squeezeSignsOlderSessionsOut() throws Exception {
        AuthorizationInfo info = info("squeeze");
        // With squeeze on, a new sign-in from a source is expected to end the older session from
        // that same source.
        info.getSetting().setSqueeze(true);
        String pc = signIn(info, "PC");
        String phone = signIn(info, "PHONE");
        String newPc = signIn(info, "PC");
        // The first check of the squeezed token throws ExceptionTokenInvalid and a repeat gives
        // null, so the refusal is raised only once.
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(pc));
        assertNull(jwt.verifyJWT(pc));
        // A phone session survives a PC sign-in while phoneAndPc keeps the value info leaves it
        // at.
        assertNotNull(jwt.verifyJWT(phone));
        assertNotNull(jwt.verifyJWT(newPc));
        // With phoneAndPc false, a phone sign-in ends the PC session and the older phone session
        // as well.
        info.getSetting().setPhoneAndPc(false);
        String newPhone = signIn(info, "PHONE");
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(newPc));
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(phone));
        assertNotNull(jwt.verifyJWT(newPhone));
    }

    @Test
    void expiredTokenIsRenewedWhileTheSessionLives() throws Exception {
        // All four sessions get a 1-second time: renew and gone with pcAutoToken, refuse without
        // it, and one phone session.
        AuthorizationInfo renew = info("renew");
        renew.getSetting().setPcTime(1);
        renew.getSetting().setPcAutoToken(true);
        String renewed = signIn(renew, "PC");
        AuthorizationInfo refuse = info("refuse");
        refuse.getSetting().setPcTime(1);
        String refused = signIn(refuse, "PC");
        AuthorizationInfo gone = info("gone");
        gone.getSetting().setPcTime(1);
        gone.getSetting().setPcAutoToken(true);
        String goneToken = signIn(gone, "PC");
        AuthorizationInfo phone = info("renewphone");
        phone.getSetting().setPhoneTime(1);
        String phoneToken = signIn(phone, "PHONE");
        // Refreshing with a fresh info, whose times are 30 seconds, lets these sessions outlive
        // their 1-second tokens; gone is left alone, so its session dies with its token.
        jwt.updateToken(key(renew, renewed, "PC"), info("renew"));
        jwt.updateToken(key(refuse, refused, "PC"), info("refuse"));
        jwt.updateToken(key(phone, phoneToken, "PHONE"), info("renewphone"));
        // Waits past the 1-second lifetimes with margin, so each token here has expired and only
        // the refreshed sessions remain.
        Thread.sleep(2100);

        // An expired token with a live session and pcAutoToken is answered normally, and a new
        // token is set in the "_.USR" cookie with its own session stored.
        MvcResult result = mvc.perform(get("/sign/verify").header("Authorization", renewed)).andReturn();
        assertEquals("renew-" + RUN, result.getResponse().getContentAsString());
        String newToken = result.getResponse().getCookie("_.USR").getValue();
        assertNotEquals(renewed, newToken);
        assertNotNull(stored(key(renew, newToken, "PC")));
        // A renewed phone token comes back in the "_.USR" response header instead of a cookie.
        String newPhone = mvc.perform(get("/sign/verify").header("Authorization", phoneToken)).andReturn().getResponse().getHeader("_.USR");
        assertNotNull(stored(key(phone, newPhone, "PHONE")));
        // Without pcAutoToken the expired token is refused although its session lives.
        assertThrows(ExceptionTokenInvalid.class, () -> jwt.verifyJWT(refused));
        // With pcAutoToken but no session left, the request is refused too.
        assertEquals(ExceptionTokenInvalid.class, call(get("/sign/verify").header("Authorization", goneToken)));
    }

    @Test
    void refreshReplacesTheSessionAndResetsItsTime() throws Exception {
        AuthorizationInfo info = info("refresh");
        String token = signIn(info, "PHONE");
        String key = key(info, token, "PHONE");
        // /sign/key calls getRedisKey with null, so the key comes from the request's token and
        // must equal the one built from that token.
        assertEquals(key, jwt.getRedisKey(token));
        assertEquals(key, call(get("/sign/key").header("Authorization", token)));
        AuthorizationInfo changed = info("refresh", "editor");
        changed.getSetting().setPhoneTime(100);
        changed.getSetting().setPcTime(5);
        // updateToken replaces the stored session under that key and returns null here.
        assertNull(jwt.updateToken(jwt.getRedisKey(token), changed));
        assertEquals("editor", jwt.verifyJWT(token).getRoles()[0]);
        // The session is PHONE, so its new phone time of 100, not the PC time of 5, sets the TTL,
        // well above info's 30.
        assertTrue(ttl(key) > 30);
        delete(key);
        // With the key deleted there is nothing to replace and updateToken throws
        // ExceptionJWTInvalid.
        assertThrows(ExceptionJWTInvalid.class, () -> jwt.updateToken(key, changed));
    }

    @Test
    void signOutDeletesTheSession() throws Exception {
        AuthorizationInfo info = info("out");
        String token = signIn(info, "PC");
        // Sign-out finds the token in the header, deletes its session and answers true.
        assertEquals("true", call(post("/sign/out").header("Authorization", token)));
        assertNull(stored(key(info, token, "PC")));
        assertNull(jwt.verifyJWT(token));
    }

    @Test
    void permissionCheckLetsOnlySignedInUsersWithTheRolesThrough() throws Exception {
        String staff = signIn(info("staff", "staff"), "PC");
        String other = signIn(info("other", "a"), "PC");
        // /open has no @Permission and passes with no token.
        assertEquals("ok", call(get("/open")));
        // The class-level roles = "staff" apply to /p/cls: staff passes, another signed-in user
        // fails with ExceptionTokenGroupInvalid, and no token fails earlier with
        // ExceptionTokenInvalid.
        assertEquals("ok", call(get("/p/cls").header("Authorization", staff)));
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/cls").header("Authorization", other)));
        assertEquals(ExceptionTokenInvalid.class, call(get("/p/cls")));
        // A bare @Permission on /p/login overrides the class roles and asks only for a sign-in.
        assertEquals("ok", call(get("/p/login").header("Authorization", other)));
        // orLogin = true and login = false each let a caller with no token through despite roles =
        // "x".
        assertEquals("ok", call(get("/p/or")));
        assertEquals("ok", call(get("/p/free")));
    }

    @Test
    void permissionRulesForRolesPermissionsSystemAndAdmin() throws Exception {
        AuthorizationInfo both = info("both", "a", "b");
        both.setPermissions(new String[]{"read", "write"});
        // /p/all needs both roles a and b and both permissions read and write; lacking write, or
        // role a, is refused.
        assertEquals("ok", call(get("/p/all").header("Authorization", signIn(both, "PC"))));
        AuthorizationInfo noWrite = info("nowrite", "a", "b");
        noWrite.setPermissions(new String[]{"read"});
        String noWriteToken = signIn(noWrite, "PC");
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/all").header("Authorization", noWriteToken)));
        String onlyB = signIn(info("onlyb", "b"), "PC");
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/all").header("Authorization", onlyB)));
        // hasRole needs any one of a and b, so b alone passes while c or no roles fail.
        assertEquals("ok", call(get("/p/any").header("Authorization", onlyB)));
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/any").header("Authorization", signIn(info("c", "c"), "PC"))));
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/any").header("Authorization", signIn(info("noroles"), "PC"))));

        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/system").header("Authorization", onlyB)));
        AuthorizationInfo system = info("system");
        system.setSystem(true);
        // system = true lets through only a session flagged system.
        assertEquals("ok", call(get("/p/system").header("Authorization", signIn(system, "PC"))));
        AuthorizationInfo admin = info("admin");
        admin.setAdmin(true);
        // An admin session passes /p/all with no roles or permissions.
        assertEquals("ok", call(get("/p/all").header("Authorization", signIn(admin, "PC"))));

        AuthorizationInfo reporter = info("reporter");
        reporter.setPermissions(new String[]{"report"});
        // permissionIsFunctionName makes the handler's method name, report, the permission
        // required.
        assertEquals("ok", call(get("/p/report").header("Authorization", signIn(reporter, "PC"))));
        assertEquals(ExceptionTokenGroupInvalid.class, call(get("/p/report").header("Authorization", noWriteToken)));
    }

    @Test
    void refusalRedirectsOrForwardsWithItsReason() throws Exception {
        String staff = signIn(info("staffr", "staff"), "PC");
        MvcResult redirected = mvc.perform(get("/p/redirect").header("Authorization", staff)).andReturn();
        // roles = "x" refuses staff; the redirect value is reached by a server-side forward with a
        // msg parameter appended and no body written.
        assertTrue(redirected.getResponse().getForwardedUrl().startsWith("/denied?msg="));
        assertEquals("", redirected.getResponse().getContentAsString());
        MvcResult forwarded = mvc.perform(get("/p/forward")).andReturn();
        // The forward value is sent as a client redirect; since it already holds a query, msg is
        // joined with "&".
        assertTrue(forwarded.getResponse().getRedirectedUrl().startsWith("/sign-in?from=p&msg="));
        assertEquals("", forwarded.getResponse().getContentAsString());
        // With a request body the same refusal is thrown as ExceptionTokenGroupInvalid instead of
        // forwarding.
        assertEquals(ExceptionTokenGroupInvalid.class,
                call(post("/p/redirect").header("Authorization", staff).content("{\"a\":1}")));
        assertEquals(ExceptionTokenInvalid.class, call(post("/p/cls").content("{\"a\":1}")));
        // The permission check leaves the body readable, so /p/body echoes it.
        assertEquals("{\"a\":1}", call(post("/p/body").header("Authorization", staff).content("{\"a\":1}")));
    }

    @Test
    void askTypeTellsWhetherTheHandlerAnswersWithABody() throws Exception {
        String staff = signIn(info("asktype", "staff"), "PC");
        // Ask-Type is expected "true" for a @ResponseBody handler, "false" for a @Controller
        // method returning ResponseEntity without @ResponseBody, and "true" for a @RestController
        // route even without @Permission.
        assertEquals("true", mvc.perform(get("/p/cls").header("Authorization", staff)).andReturn().getResponse().getHeader("Ask-Type"));
        MvcResult page = mvc.perform(get("/p/page").header("Authorization", staff)).andReturn();
        assertEquals("false", page.getResponse().getHeader("Ask-Type"));
        assertEquals("ok", page.getResponse().getContentAsString());
        assertEquals("true", mvc.perform(get("/open")).andReturn().getResponse().getHeader("Ask-Type"));
    }

    @Test
    void authInterceptorLetsOnlyUsersWithTheRolesThrough() throws Exception {
        MvcResult redirected = mvc.perform(get("/auth/redirect")).andReturn();
        // Under AuthInterceptor a refusal with no token forwards to the redirect value exactly,
        // with no msg appended, and still sets Ask-Type.
        assertEquals("/denied", redirected.getResponse().getForwardedUrl());
        assertEquals("true", redirected.getResponse().getHeader("Ask-Type"));
        assertEquals("", redirected.getResponse().getContentAsString());
        MvcResult forwarded = mvc.perform(get("/auth/forward")).andReturn();
        // The forward value becomes a client redirect, again exactly as given.
        assertEquals("/elsewhere", forwarded.getResponse().getRedirectedUrl());
        assertEquals("", forwarded.getResponse().getContentAsString());
        assertEquals(ExceptionTokenInvalid.class, call(get("/auth/role")));
        assertEquals("ok", call(get("/auth/role").header("Authorization", signIn(info("authstaff", "staff"), "PC"))));
        // A signed-in user lacking the role is refused with ExceptionTokenInvalid here, not
        // ExceptionTokenGroupInvalid as under the /p routes.
        assertEquals(ExceptionTokenInvalid.class, call(get("/auth/role").header("Authorization", signIn(info("authother"), "PC"))));
    }
}
