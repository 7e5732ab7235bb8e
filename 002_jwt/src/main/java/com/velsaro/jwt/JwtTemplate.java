/*
 * Issues, reads, verifies and revokes HMAC-SHA512 signed JWTs whose "data" claim holds an
 * AuthorizationInfo serialized as a JSON string, optionally mirrored in Redis. createPCJWT and
 * createPhoneJWT stamp a "source" header; when redisAuto is set they bind the session under a key
 * built from token_key, a system/door tag, uTag, the token's MD5 and the source, after squeeze
 * marks the user's older sessions as forced offline. verifyJWT reads the token through getToken,
 * checks it, consults Redis through verifyRedis, and hands expired tokens to
 * tokenTimeOutAutoCreate for reissue. Each Redis step uses the cluster template when its init() is
 * true, otherwise the single-node one. init must run before any other call, because it sets
 * token_key and algorithmKey.
 */
package com.velsaro.jwt;

import com.alibaba.fastjson.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.exception.core.other.ExceptionJWTInvalid;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.exception.core.other.ExceptionTokenInvalid;
import com.velsaro.jwt.entity.AuthorizationInfo;
import com.velsaro.redis.cluster.service.JedisClusterTemplate;
import com.velsaro.redis.single.config.RedisConfig;
import com.velsaro.redis.single.service.JedisTemplate;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.date.DateTime;
import com.velsaro.util.encryption.MD5Util;
import com.velsaro.util.logs.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.crypto.KeyGenerator;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JwtTemplate {

    @Autowired
    private RedisConfig redisConfig;

    @Value("${jwt.secret:}")
    private String secret;

    /**
     * HMAC key for every sign and verify call in this class; null until init runs.
     */
    private byte[] algorithmKey;
    private final String typ = "JWT";
    private final String alg = "AES";
    private final String issuer = "auth.Example-Issuer";
    private final String claimKey = "data";
    /**
     * Prefix of every Redis key written or read here; init prepends the Redis prefix, so with
     * prefix "app" it becomes "app:USERLOGIN-TOKEN-VERSION-1.0:".
     */
    private String token_key = "USERLOGIN-TOKEN-VERSION-1.0:";

    public  String getToken_key(){
        return token_key;
    }

    /**
     * Written into the "source" header and appended after the final '#' of each Redis key;
     * updateToken, squeeze and tokenTimeOutAutoCreate branch on these two values.
     */
    private final String source_phone = "PHONE";
    private final String source_pc = "PC";

    @Autowired
    private JedisTemplate jedisTemplate;

    @Autowired
    private JedisClusterTemplate jedisClusterTemplate;

    /**
     * Instances come from the Spring container, which can call a private constructor through
     * reflection.
     */
    private JwtTemplate(){}

    @PostConstruct
    public void init() throws NoSuchAlgorithmException {
        // Prepends on every call, so a second init call would prefix the key twice.
        token_key = redisConfig.getPrefix()+":"+token_key;
        //设置 jwt.secret 时各实例共用该密钥，否则启动时产生密钥
        algorithmKey = TypeConvert.isNull(secret) ? KeyGenerator.getInstance("HmacSHA512").generateKey().getEncoded() : secret.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 返回token
     *
     * @return
     */
    public String getToken() {
        // Outside a web request there is no token to read, so callers get null.
        HttpServletRequest request = BeanContextHolder.getRequest();
        if(null == request){
            return null;
        }
        String pa = request.getParameter("Authorization");
        String ha = request.getHeader("Authorization");
        // A non-empty "Authorization" query parameter wins over the header of the same name.
        String signature = TypeConvert.isNull(pa) ? TypeConvert.isNull(ha)?null:ha:pa;
        if (TypeConvert.isNull(signature)) {
            //包含cookie整找
            Cookie[] cookies = request.getCookies();
            // With no cookies at all, falls back to the "_.USR" header, the same name
            // tokenTimeOutAutoCreate uses for a reissued token.
            if (cookies == null) {
                signature = request.getHeader("_.USR");
                if (TypeConvert.isNull(signature)) {
                    return null;
                }
                return signature;
            }
            // The first cookie named "_.USR" is returned; if none matches, the still-empty
            // signature is returned.
            for (Cookie c : cookies) {
                if (c.getName().equals("_.USR")) {
                    return c.getValue();
                }
            }
            return signature;
        }
        return signature;
    }


    /**
     * 生成 PC JWT
     *
     * @param authorizationInfo
     * @return
     */
    public String createPCJWT(AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid, ExceptionRedisInvalid {

        // The algorithm is rebuilt per call from algorithmKey, so a token verifies only in a
        // process holding the same key.
        Algorithm algorithm = Algorithm.HMAC512(algorithmKey);
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("typ", typ);
        header.put("alg", alg);
        header.put("source", source_pc);//来源标记
        Date now = DateTime.parse();
        // Expiry is now plus pcTime seconds, e.g. pcTime 86400 gives one day; the whole
        // AuthorizationInfo goes into the claim as one JSON string that verification parses back.
        String token = JWT.create()
                .withIssuedAt(now)
                .withExpiresAt(DateTime.parse(DateTime.getAfterOrPreNowTime("second", Long.valueOf(authorizationInfo.getSetting().getPcTime()))))
                .withIssuer(issuer)
                .withHeader(header)
                .withJWTId(UUID.randomUUID().toString())
                .withClaim(claimKey,  JSON.toJSONString(authorizationInfo))
                .sign(algorithm);

        // Redis binding and the "_.USR" cookie happen only in this case; otherwise the token alone
        // carries the session.
        if (authorizationInfo.getSetting().isRedisAuto()) {
            //当前已然设置需要将token存入redis
            autoPCBind(token, authorizationInfo);
        }
        // Only logs a warning; the token is still returned even if it is too large to fit in the
        // cookie autoPCBind adds.
        if (token.getBytes().length > 4094) {
            LogUtil.warn("token length is {}, gt 4094, Maybe you can't add the cookie", token.getBytes().length);
        }
        return token;
    }

    /**
     * Same steps as createPCJWT but with phoneTime, the PHONE source and no size warning;
     * autoPhoneBind sets no cookie, so the client must send the token itself.
     */
    public String createPhoneJWT(AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid, ExceptionRedisInvalid {

        Algorithm algorithm = Algorithm.HMAC512(algorithmKey);
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("typ", typ);
        header.put("alg", alg);
        header.put("source", source_phone);//来源标记

        Date now = DateTime.parse();
        String token = JWT.create()
                .withIssuedAt(now)
                .withExpiresAt(DateTime.parse(DateTime.getAfterOrPreNowTime("second", Long.valueOf(authorizationInfo.getSetting().getPhoneTime()))))
                .withIssuer(issuer)
                .withHeader(header)
                .withJWTId(UUID.randomUUID().toString())
                .withClaim(claimKey,JSON.toJSONString(authorizationInfo))
                .sign(algorithm);

        if (authorizationInfo.getSetting().isRedisAuto()) {
            //当前已然设置需要将token存入redis
            autoPhoneBind(token, authorizationInfo);
        }
        return token;
    }

    /**
     * 自动绑定 PC redis [绑定数据直接为 权限信息全部数据，包含父信息]
     */
    private String autoPCBind(String token, AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid, ExceptionRedisInvalid {
        // Redis binding needs at least one of the two templates to report itself initialized.
        if (!jedisClusterTemplate.init() && !jedisTemplate.init()) {
            throw new ExceptionRedisInvalid("当前设置jwt.auto=true,表示需要存入redis,但redis未配置,single-redis 和 cluster-redis 必须配置其中一个！");
        }
        // uTag forms part of the Redis key and domain scopes the cookie, so both must be set.
        if (TypeConvert.isNull(authorizationInfo.getSetting().getUTag(), authorizationInfo.getSetting().getDomain())) {
            throw new ExceptionJWTInvalid("当前设置jwt.auto=true,AuthorizationInfo必须.getSetting().setUTag及.getSetting().setDomain");
        }
        //顶号机制
        squeeze(authorizationInfo, MD5Util.MD5Encode(token,"UTF-8")+"#"+source_pc);

        //cookie自动发送token
        Cookie cookie = new Cookie("_.USR", token);
        //Domain 设置cookie的有效时间和作用域
        cookie.setDomain(authorizationInfo.getSetting().getDomain());
        // Path "/" sends the cookie with every request to the domain, where getToken can find it.
        cookie.setPath("/");
        // The cookie's lifetime in seconds matches the token's pcTime expiry.
        cookie.setMaxAge(authorizationInfo.getSetting().getPcTime());

        // Needs a current HTTP response to attach the cookie.
        BeanContextHolder.getResponse().addCookie(cookie);

        return token;
    }

    /**
     * 自动绑定 PHONE redis [绑定数据直接为 权限信息全部数据，包含父信息]
     */
    private String autoPhoneBind(String token, AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid, ExceptionRedisInvalid {
        // Same Redis requirement as the PC binding.
        if (!jedisClusterTemplate.init() && !jedisTemplate.init()) {
            throw new ExceptionRedisInvalid("当前设置jwt.auto=true,表示需要存入redis,但redis未配置,single-redis 和 cluster-redis 必须配置其中一个！");
        }
        // Only uTag is needed here, since no cookie is set for phone logins.
        if (TypeConvert.isNull(authorizationInfo.getSetting().getUTag())) {
            throw new ExceptionJWTInvalid("当前设置jwt.auto=true,AuthorizationInfo必须.getSetting().setUTag");
        }

        //顶号机制
        squeeze(authorizationInfo, MD5Util.MD5Encode(token,"UTF-8")+"#"+source_phone);
        return token;
    }


    /**
     * The token parameter is not the JWT but "<MD5 of token>#<source>", the tail of the Redis key;
     * the source suffix picks the branches below.
     */
    private void squeeze(AuthorizationInfo authorizationInfo, final String token) {
        // Admin-side and front-side sessions live under separate key spaces, "system:" and
        // "door:".
        String tag  = (authorizationInfo.isSystem()?"system:":"door:");
        // With squeeze on, every existing session of this uTag is found by the pattern token_key +
        // tag + uTag + "#*" and overwritten before the new key is written, so the new login is
        // never marked.
        if (authorizationInfo.getSetting().isSqueeze()) {
            // With phoneAndPc set, a login only pushes out sessions of its own source, so a PC
            // login leaves phone sessions alive.
            if (authorizationInfo.getSetting().isPhoneAndPc()) {
                //分离登陆 PC 与手机的token 相互不影响
                if (token.contains(source_pc)) {
                    if (!jedisClusterTemplate.init()) {
                        jedisTemplate.keys(token_key + tag + authorizationInfo.getSetting().getUTag() + "#*")
                                .parallelStream()
                                .forEach(new Consumer<String>() {
                                    @Override
                                    public void accept(String key) {
                                        // Limits the overwrite to the user's PC sessions.
                                        if (key.contains("#" + source_pc)) {
                                            // Replaces the stored session with a "FAILl#" marker
                                            // plus a timestamped notice, kept 604800 seconds
                                            // (7*24*3600); verifyRedis turns it into an
                                            // ExceptionTokenInvalid carrying that notice.
                                            jedisTemplate.setex(key, 7 * 24 * 3600, "FAILl#" + "您的帐号" + DateTime.format() + "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
                                        }
                                    }
                                });
                    } else {
                        jedisClusterTemplate.keys(token_key + tag + authorizationInfo.getSetting().getUTag() + "#*")
                                .parallelStream()
                                .forEach(new Consumer<String>() {
                                    @Override
                                    public void accept(String key) {
                                        if (key.contains("#" + source_pc)) {
                                            // Same overwrite as the single-node branch, through
                                            // the cluster template.
                                            jedisClusterTemplate.setex(key, 7 * 24 * 3600, "FAILl#" + "您的帐号" + DateTime.format() + "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
                                        }
                                    }
                                });
                    }
                } else {
                    if (!jedisClusterTemplate.init()) {
                        jedisTemplate.keys(token_key + tag + authorizationInfo.getSetting().getUTag() + "#*")
                                .parallelStream()
                                .forEach(new Consumer<String>() {
                                    @Override
                                    public void accept(String key) {
                                        // Phone login: only the user's phone sessions are marked.
                                        if (key.contains("#" + source_phone)) {
                                            jedisTemplate.setex(key, 7 * 24 * 3600, "FAILl#" + "您的帐号" + DateTime.format() + "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
                                        }
                                    }
                                });
                    } else {
                        jedisClusterTemplate.keys(token_key + tag + authorizationInfo.getSetting().getUTag() + "#*")
                                .parallelStream()
                                .forEach(new Consumer<String>() {
                                    @Override
                                    public void accept(String key) {
                                        if (key.contains("#" + source_phone)) {
                                            // Cluster form of the phone-session overwrite.
                                            jedisClusterTemplate.setex(key, 7 * 24 * 3600, "FAILl#" + "您的帐号" + DateTime.format() + "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
                                        }
                                    }
                                });
                    }
                }
            } else {
                // Without phoneAndPc, one session per user across both sources: every matching key
                // is marked regardless of its suffix.
                if (!jedisClusterTemplate.init()) {
                    jedisTemplate.keys(token_key + tag + authorizationInfo.getSetting().getUTag() + "#*")
                            .parallelStream()
                            .forEach(new Consumer<String>() {
                                @Override
                                public void accept(String key) {
                                    jedisTemplate.setex(key, 7 * 24 * 3600, "FAILl#" + "您的帐号" + DateTime.format() + "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
                                }
                            });
                } else {
                    jedisClusterTemplate.keys(token_key + tag + authorizationInfo.getSetting().getUTag() + "#*")
                            .parallelStream()
                            .forEach(new Consumer<String>() {
                                @Override
                                public void accept(String key) {
                                    jedisClusterTemplate.setex(key, 7 * 24 * 3600, "FAILl#" + "您的帐号" + DateTime.format() + "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
                                }
                            });
                }
            }
        }

        // The stored value is the full AuthorizationInfo JSON, which verifyJWT returns in place of
        // the token's own claim.
        String result = JSON.toJSONString(authorizationInfo);
        if (!jedisClusterTemplate.init()) {
            // The key's TTL follows the source: pcTime seconds for PC, phoneTime otherwise, the
            // same span the token itself lives.
            if(token.contains(source_pc)){
                jedisTemplate.setex(token_key + tag + authorizationInfo.getSetting().getUTag() + "#" + token,
                        authorizationInfo.getSetting().getPcTime(),
                        result);
            }else{
                jedisTemplate.setex(token_key + tag + authorizationInfo.getSetting().getUTag() + "#" + token,
                        authorizationInfo.getSetting().getPhoneTime(),
                        result);
            }
        } else {
            if(token.contains(source_pc)){
                jedisClusterTemplate.setex(token_key + tag + authorizationInfo.getSetting().getUTag() + "#" + token,
                        authorizationInfo.getSetting().getPcTime(),
                        result);
            }else{
                jedisClusterTemplate.setex(token_key + tag + authorizationInfo.getSetting().getUTag() + "#" + token,
                        authorizationInfo.getSetting().getPhoneTime(),
                        result);
            }
        }
    }


    /**
     * Rebuilds the Redis key that squeeze wrote, from the token alone; JWT.decode reads the
     * payload without checking signature or expiry and throws on a malformed token.
     */
    public String getRedisKey(String token) {

        // Null or empty input falls back to the token of the current request.
        if(TypeConvert.isNull(token)){
            token = getToken();
        }

        DecodedJWT jwt = JWT.decode(token);
        AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(), AuthorizationInfo.class);
        String tag  = (authorizationInfo.isSystem()?"system:":"door:");
        String source = jwt.getHeaderClaim("source").asString();

        return token_key + tag + authorizationInfo.getSetting().getUTag() + "#" + MD5Util.MD5Encode(token,"UTF-8") + "#" + source;
    }

    public String updateToken(String redisKey,AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid {
        try
        {
            // The source is the text after the last '#', e.g. "...#<md5>#PC" gives "PC"; any other
            // value is treated as phone.
            String source = redisKey.substring(redisKey.lastIndexOf("#") + 1);
            int timeOut = 0;

            if(source_pc.equals(source)){
                timeOut = authorizationInfo.getSetting().getPcTime();
            }else{
                timeOut = authorizationInfo.getSetting().getPhoneTime();
            }

            if (!jedisClusterTemplate.init()) {
                // Only an existing session is refreshed: delete then setex replaces the stored
                // info and restarts its TTL.
                if (jedisTemplate.exists(redisKey)) {
                    jedisTemplate.del(redisKey);
                    jedisTemplate.setex(redisKey,timeOut,JSON.toJSONString(authorizationInfo));
                    return null;
                }
                throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
            }

            // A missing key means the session expired or was cleared, so no new entry is created.
            if (!jedisClusterTemplate.exists(redisKey)) {
                throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
            }

            jedisClusterTemplate.del(redisKey);
            jedisClusterTemplate.setex(redisKey,timeOut,JSON.toJSONString(authorizationInfo));

            return null;
        }
        catch (Exception e){
            throw new ExceptionJWTInvalid("token verify faill, 非法验证!");
        }
    }

    /**
     * 返回授权信息
     *
     * @return
     */
    public AuthorizationInfo verifyJWT() throws ExceptionJWTInvalid, ExceptionTokenInvalid, ExceptionRedisInvalid, ParseException {
        // Verifies whatever getToken finds in the current request.
        return verifyJWT(getToken());
    }

    /**
     * 返回授权信息
     *
     * @return
     */
    public AuthorizationInfo verifyJWT(String token) throws ExceptionJWTInvalid, ExceptionTokenInvalid, ExceptionRedisInvalid, ParseException {
        // Null or empty token means not logged in and yields null rather than an exception.
        if (TypeConvert.isNull(token)) {
            return null;
        }

        // Must match the key used by createPCJWT/createPhoneJWT.
        Algorithm algorithm = Algorithm.HMAC512(algorithmKey);
        try {
            // 验证
            JWTVerifier verifier = JWT.require(algorithm)
                    .withIssuer(issuer).build();
            DecodedJWT jwt = null;
            try {
                jwt = verifier.verify(token);
            } catch (JWTDecodeException e) {
                return null;
            }

            if (null == jwt) {
                return null;
            }

            // The claim was stored with JSON.toJSONString, so it is parsed back with the same
            // library.
            AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(), AuthorizationInfo.class);
            String tag  = (authorizationInfo.isSystem()?"system:":"door:");
            //是否自动验证？
            if (authorizationInfo.getSetting().isRedisAuto()) {
                String redis_key = token_key + tag + authorizationInfo.getSetting().getUTag() + "#" + MD5Util.MD5Encode(token,"UTF-8") + "#" + jwt.getHeaderClaim("source").asString();
                //验证redis
                if (!verifyRedis(redis_key)) {
                    return null;
                }
                if (!jedisClusterTemplate.init()) {
                    return JSON.parseObject(jedisTemplate.get(redis_key),
                            AuthorizationInfo.class);
                } else {
                    return JSON.parseObject(jedisClusterTemplate.get(redis_key),
                            AuthorizationInfo.class);
                }
            } else {
                // Without Redis, the info embedded in the token at signing time is returned as is.
                return authorizationInfo;
            }
        } catch (TokenExpiredException e) {
            //token 超时自动创建新的token
            return tokenTimeOutAutoCreate(token);
        }
    }


    /**
     * 当token 超时时自动创建token
     * @param token
     */
    private AuthorizationInfo tokenTimeOutAutoCreate(String token) throws ExceptionJWTInvalid, ExceptionTokenInvalid, ExceptionRedisInvalid, ParseException {
        // The token has already expired, so it is decoded without verification to recover its
        // claim and source.
        DecodedJWT jwt = JWT.decode(token);
        AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(), AuthorizationInfo.class);
        String tag  = (authorizationInfo.isSystem()?"system:":"door:");
        String source = jwt.getHeaderClaim("source").asString();
        String redis_key = token_key + tag + authorizationInfo.getSetting().getUTag() + "#" + MD5Util.MD5Encode(token,"UTF-8") + "#" + source;
        // With redisAuto, the old session must still exist and not be squeezed before a new token
        // is granted.
        if (authorizationInfo.getSetting().isRedisAuto() && !verifyRedis(redis_key)) {
            throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
        }
        String newToken = null;
        // The source header picks which auto-token flag applies; an unrecognized source gets no
        // new token but still returns the info.
        if(source.equals(source_pc)){
            if (!authorizationInfo.getSetting().isPcAutoToken()) {
                throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
            }
            // createPCJWT binds a fresh Redis key and cookie when redisAuto is set; the old key
            // stays until its own TTL ends.
            newToken = createPCJWT(authorizationInfo);
        }else if(source.equals(source_phone)){
            if (!authorizationInfo.getSetting().isPhoneAutoToken()) {
                throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
            }
            newToken = createPhoneJWT(authorizationInfo);
        }
        //新token放入响应头 _.USR
        if (null != newToken && null != BeanContextHolder.getResponse()) {
            // The reissued token goes out in the "_.USR" response header; the returned info comes
            // from the expired token's claim.
            BeanContextHolder.getResponse().setHeader("_.USR", newToken);
        }
        return authorizationInfo;
    }

    /**
     * 验证当前验证信息状态
     *
     * @param redis_key
     * @return
     */
    private boolean verifyRedis(String redis_key) throws ExceptionTokenInvalid {
        // Returns false for an absent key; the caller treats that as not logged in.
        if (!jedisClusterTemplate.init()) {
            if (!jedisTemplate.exists(redis_key)) {
                return false;
            }
            String data = jedisTemplate.get(redis_key);
            // A squeezed session is deleted before throwing, so the notice is shown once and the
            // same token afterwards finds no key and gets false.
            if (data.startsWith("FAILl#")) {
                jedisTemplate.del(redis_key);
                throw new ExceptionTokenInvalid(data.replace("FAILl#", ""));
            }
        } else {
            if (!jedisClusterTemplate.exists(redis_key)) {
                return false;
            }
            String data = jedisClusterTemplate.get(redis_key);
            if (data.startsWith("FAILl#")) {
                jedisClusterTemplate.del(redis_key);
                throw new ExceptionTokenInvalid(data.replace("FAILl#", ""));
            }
        }
        return true;
    }


    /**
     * 清除当前token的 redis信息
     *
     * @return
     */
    public boolean clearRedisToken() throws ExceptionRedisInvalid, ParseException, ExceptionJWTInvalid, ExceptionTokenInvalid {
        // verifyJWT may itself reissue an expired token; a null result means nothing to clear and
        // still reports success.
        String token = getToken();
        AuthorizationInfo authorizationInfo = verifyJWT(token);
        if (null == authorizationInfo) {
            return true;
        }
        DecodedJWT jwt = JWT.decode(token);
        String tag  = getDoorOrSystem(authorizationInfo.isSystem());
        String source = jwt.getHeaderClaim("source").asString();
        // Same key layout as squeeze, so only the session of the current token is removed; the
        // user's other sessions stay.
        String redis_key = token_key + tag + authorizationInfo.getSetting().getUTag() + "#" + MD5Util.MD5Encode(token,"UTF-8") + "#" + source;

        if (!jedisClusterTemplate.init()) {
            if (jedisTemplate.exists(redis_key)) {
                jedisTemplate.del(redis_key);
            }
        } else {
            if (jedisClusterTemplate.exists(redis_key)) {
                jedisClusterTemplate.del(redis_key);
            }
        }
        return true;
    }

    /**
     * Same system/door mapping the other methods compute inline.
     */
    protected String getDoorOrSystem(final boolean flag){
        return flag?"system:":"door:";
    }


    /**
     * Standalone check: verifies a fixed token against the literal key "secret" and the issuer,
     * then prints its uTag and MD5; any exception is caught and ignored.
     */
    public static void main(String[] args) {

        String algorithmKey = "secret";// 密钥
        String issuer = "auth.Example-Issuer"; // 签发者
        String claimKey = "data";// 存放数据的字段

        String token = "eyJ0eXAiOiJKV1QiLCJzb3VyY2UiOiJQQyIsImFsZyI6IkhTMjU2In0" +
                ".eyJkYXRhIjoie1wiYWRtaW5cIjpmYWxzZSxcInNldHRpbmdcIjp7XCJkb21haW5cIjpcIi5jcWpzZnouY25cIixcInBjQXV0b1Rva2VuXCI6dHJ1ZSxcInBjVGltZVwiOjg2NDAwLFwicGhvbmVBbmRQY1wiOnRydWUsXCJwaG9uZUF1dG9Ub2tlblwiOnRydWUsXCJwaG9uZVRpbWVcIjoyNTkyMDAwLFwicmVkaXNBdXRvXCI6dHJ1ZSxcInNxdWVlemVcIjpmYWxzZSxcInVUYWdcIjpcIjIxXCJ9LFwic3lzdGVtXCI6ZmFsc2UsXCJ1c2VyXCI6e1wiY29tcGFueVwiOlwiXCIsXCJjb21wYW55UGF0aFwiOlwiNTAwMTE3XCIsXCJpZFwiOjIxLFwibG9naW5Vc2VybmFtZVwiOlwiY3F4ZjUwMDExN1wiLFwibW9kaWZpZWRUaW1lXCI6XCIyMDE5LTA3LTExXCIsXCJtb2RpZmllcklkXCI6MjEsXCJuYW1lXCI6XCLlkIjlt53ljLrnrqHnkIblkZhcIixcInRlYWNoZXJJZFwiOlwiMjFcIixcInRlYWNoZXJSb2xlSWRcIjpcIjJcIixcInRlYWNoZXJfcGF0aFwiOlwiaHR0cDovL3RlYWNoZXIuY3Fqc2Z6LmNuXCIsXCJ1c2VybmFtZVwiOlwiY3F4ZjUwMDExN1wifX0iLCJpc3MiOiJhdXRoLk1yLVd1IiwiZXhwIjoxNTY0ODExNTIwLCJpYXQiOjE1NjQ3MjUxMzAsImp0aSI6IjQ1N2FkYTdkLWE4ZjAtNDg2Yy04M2YwLTBiOTQ3NjI3M2NjNSJ9" +
                ".XhVjiyR2q1ljJe-sKSV2Qrj0M1UuyaMe11Sgs2VbZPc";

        // This key is unrelated to the algorithmKey a running instance sets in init.
        Algorithm algorithm = Algorithm.HMAC512(algorithmKey);
        try {

        // 验证
        JWTVerifier verifier = JWT.require(algorithm)
                .withIssuer(issuer).build();
        DecodedJWT jwt = verifier.verify(token);

        AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(), AuthorizationInfo.class);


        System.err.println(authorizationInfo.getSetting().getUTag());
        System.err.println(MD5Util.MD5Encode(token,"UTF-8"));


        }catch (Exception e){

        }
    }

}
