/*
 * Issues, checks, refreshes and revokes HMAC-signed JWTs for PC and phone clients, and can mirror
 * each login in Redis, using the single-node template unless a cluster is configured. createPCJWT
 * and createPhoneJWT sign the serialized AuthorizationInfo into the "data" claim and put the
 * client kind in a "source" header. When redisAuto is set they store a copy under token_key +
 * "system:" or "door:" + uTag + "#" + MD5(token) + "#" + source, after squeeze has marked older
 * logins of the same uTag with a "FAILl#" message. verifyJWT rebuilds that key from a presented
 * token, rejects marked entries and, for expired tokens, can issue a replacement.
 */
package com.velsaro.jwt;

import com.alibaba.fastjson.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.exception.core.other.ExceptionJWTInvalid;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.exception.core.other.ExceptionTokenInvalid;
import com.velsaro.jwt.entity.AuthorizationInfo;
import com.velsaro.redis.cluster.service.JedisClusterTemplate;
import com.velsaro.redis.single.service.JedisTemplate;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.date.DateTime;
import com.velsaro.util.encryption.MD5Util;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A bean whose Redis templates are injected into fields, so the private constructor below is no
 * obstacle to Spring.
 */
@Component
/**
 * jwt工具类
 *
 */
public class JwtTemplate {

	/**
	 * token key：取设置 jwt.secret
	 */
	@Value("${jwt.secret:secret}")
	private String algorithmKey;

	/**
	 * token 请求头 key
	 */
	private final String typ = "JWT";
	/**
	 * token 加密方式 key
	 */
	private final String alg = "AES";
	/**
	 * 签发者 key
	 */
	private final String issuer = "auth.Mr-Example";
	/**
	 * token 。 Data key
	 */
	private final String claimKey = "data";

	/**
	 * redis key 固定值
	 */
	private final String token_key = "USERLOGIN-TOKEN-VERSION-1.0:";

	/**
	 * redis phone key 固定值
	 */
	private final String source_phone = "PHONE";

	/**
	 * redis pc key 固定值
	 */
	private final String source_pc = "PC";

	/**
	 * Exposes the shared prefix that every Redis key built in this class starts with.
	 */
	public String getToken_key() {
		return token_key;
	}

	private JwtTemplate() {
	}

	/**
	 * Single-node Redis access; used whenever jedisClusterTemplate has no cluster.
	 */
	@Autowired
	private JedisTemplate jedisTemplate;

	/**
	 * Cluster access; each Redis branch in this class tests getJedisCluster() for null to pick
	 * between the two templates.
	 */
	@Autowired
	private JedisClusterTemplate jedisClusterTemplate;

	/**
	 * 获取 token
	 * 
	 * @return
	 */
	public String getToken() {
		// 获取请求头中的访问信息
		HttpServletRequest request = BeanContextHolder.getRequest();
		// No bound request, so there is nowhere to read a token from.
		if (null == request) {
			return null;
		}
		String pa = request.getParameter("Authorization");
		String ha = request.getHeader("Authorization");
		// Lookup order is query parameter, then Authorization header, then cookie "_.USR".
		String signature = TypeConvert.isNull(pa) ? (TypeConvert.isNull(ha) ? null : ha) : pa;
		if (TypeConvert.isNull(signature)) {
			Cookie[] cookies = request.getCookies();
			// The "_.USR" request header is only consulted when the request carries no cookies at
			// all.
			if (cookies == null) {
				signature = request.getHeader("_.USR");
				if (TypeConvert.isNull(signature)) {
					return null;
				}
				return signature;
			}
			// 遍历Cookie
			for (Cookie c : cookies) {
				if (c.getName().equals("_.USR")) {
					return c.getValue();
				}
			}
			// Cookies exist but none is "_.USR", so the empty parameter/header value is returned
			// as is.
			return signature;
		}
		return signature;
	}

	/**
	 * 生成PC端JWT TOKEN 凭证
	 * 
	 * @param authorizationInfo
	 * @return
	 * @throws ExceptionJWTInvalid
	 * @throws ExceptionRedisInvalid
	 * @throws ParseException 
	 */
	public String createPCJWT(AuthorizationInfo authorizationInfo)
			throws ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
		// The same jwt.secret key signs here and verifies in verifyJWT, so changing it invalidates
		// all issued tokens.
		Algorithm algorithm = Algorithm.HMAC256(algorithmKey);
		Map<String, Object> header = new LinkedHashMap<String, Object>();
		header.put("typ", typ);
		header.put("alg", alg);
		// The "source" header is what verifyJWT and getRedisKey later read to rebuild the Redis
		// key suffix.
		header.put("source", source_pc);
		// 获取当前时间
		Date now = DateTime.parse();
		// The expiry is derived from pcTime, read as seconds, so pcTime 86400 yields a token valid
		// for one day; the jti is a random UUID, so two calls with equal input still give
		// different tokens and different MD5 keys.
		String token = JWT.create().withIssuedAt(now)
				.withExpiresAt(DateTime.parse(
						DateTime.getAfterOrPreNowTime("second", Long.valueOf(authorizationInfo.getSetting().getPcTime())
								)))
				.withIssuer(issuer).withHeader(header).withJWTId(UUID.randomUUID().toString())
				.withClaim(claimKey, JSON.toJSONString(authorizationInfo)).sign(algorithm);
		// Redis binding happens after signing because the key contains the MD5 of the finished
		// token string.
		if (authorizationInfo.getSetting().isRedisAuto()) {
			autoPCBind(token, authorizationInfo);
		}
		return token;
	}

	/**
	 * 生成Phone JWT TOKEN 凭证
	 * 
	 * @param authorizationInfo
	 * @return
	 * @throws ExceptionJWTInvalid
	 * @throws ExceptionRedisInvalid
	 * @throws ParseException 
	 */
	public String createPhoneJWT(AuthorizationInfo authorizationInfo)
			throws ExceptionJWTInvalid, ExceptionRedisInvalid, ParseException {
		Algorithm algorithm = Algorithm.HMAC256(algorithmKey);
		Map<String, Object> header = new LinkedHashMap<String, Object>();
		header.put("typ", typ);
		header.put("alg", alg);
		header.put("source", source_phone);
		// 获取当前时间
		Date now = DateTime.parse();
		// Mirrors createPCJWT but uses phoneTime for the lifetime and "PHONE" as source.
		String token = JWT.create().withIssuedAt(now)
				.withExpiresAt(DateTime.parse(
						DateTime.getAfterOrPreNowTime("second", Long.valueOf(authorizationInfo.getSetting().getPhoneTime())
						)))
				.withIssuer(issuer).withHeader(header).withJWTId(UUID.randomUUID().toString())
				.withClaim(claimKey, JSON.toJSONString(authorizationInfo)).sign(algorithm);
		// Unlike the PC path, no cookie is set here; tokenTimeOutAutoCreate hands a renewed phone
		// token back in a response header instead.
		if (authorizationInfo.getSetting().isRedisAuto()) {
			autoPhoneBind(token, authorizationInfo);
		}
		return token;
	}

	/**
	 * 记录PC
	 * 
	 * @param authorizationInfo
	 * @param token
	 * @return
	 * @throws ExceptionJWTInvalid
	 * @throws ExceptionRedisInvalid
	 */
	private String autoPCBind(String token, AuthorizationInfo authorizationInfo)
			throws ExceptionJWTInvalid, ExceptionRedisInvalid {
		// Fails before touching Redis when neither a cluster nor a single-node pool is available.
		if (null == jedisClusterTemplate.getJedisCluster() && null == jedisTemplate.getShardedJedisPool()) {
			throw new ExceptionRedisInvalid(
					"当前设置jwt.auto=true,表示需要存入redis,但redis未配置,single-redis 和 cluster-redis 必须配置其中一个！");
		}
		// The PC path needs a domain as well as uTag, because the cookie below is scoped to it.
		if (TypeConvert.isNull(authorizationInfo.getSetting().getUTag(),
				authorizationInfo.getSetting().getDomain())) {
			throw new ExceptionJWTInvalid(
					"当前设置jwt.auto=true,AuthorizationInfo必须.getSetting().setUTag及.getSetting().setDomain");
		}
		// The second argument is MD5(token) + "#PC", which squeeze appends after uTag + "#" to
		// form the key.
		squeeze(authorizationInfo, MD5Util.MD5Encode(token, "UTF-8") + "#" + source_pc);
		// 绑定COOKIES
		Cookie cookie = new Cookie("_.USR", token);
		cookie.setDomain(authorizationInfo.getSetting().getDomain());
		cookie.setPath("/");
		// The cookie outlives the token by one day: with pcTime 86400 the max age is 86400 + 86400
		// = 172800 seconds.
		cookie.setMaxAge(authorizationInfo.getSetting().getPcTime() + 24 * 60 * 60);
		// 放入response
		BeanContextHolder.getResponse().addCookie(cookie);
		return token;
	}

	/**
	 * 记录Phone
	 * 
	 * @param authorizationInfo
	 * @param token
	 * @return
	 * @throws ExceptionJWTInvalid
	 * @throws ExceptionRedisInvalid
	 */
	private String autoPhoneBind(String token, AuthorizationInfo authorizationInfo)
			throws ExceptionJWTInvalid, ExceptionRedisInvalid {
		if (null == jedisClusterTemplate.getJedisCluster() && null == jedisTemplate.getShardedJedisPool()) {
			throw new ExceptionRedisInvalid(
					"当前设置jwt.auto=true,表示需要存入redis,但redis未配置,single-redis 和 cluster-redis 必须配置其中一个！");
		}
		// Only uTag is required here since no cookie is written for phone logins.
		if (TypeConvert.isNull(authorizationInfo.getSetting().getUTag())) {
			throw new ExceptionJWTInvalid("当前设置jwt.auto=true,AuthorizationInfo必须.getSetting().setUTag");
		}
		// ===========处理顶号
		squeeze(authorizationInfo, MD5Util.MD5Encode(token, "UTF-8") + "#" + source_phone);
		return token;
	}
	
	/**
	 * 处理顶号
	 *
	 */
	private void squeeze(AuthorizationInfo authorizationInfo,String token) {
		// The tag splits system logins from door logins, so squeezing one never touches the
		// other's keys.
		String tag = authorizationInfo.isSystem() ? "system:" : "door:";
		// 处理顶号
		if (authorizationInfo.getSetting().isSqueeze()) {
			// PHONE/PC都检查是否顶号
			if (authorizationInfo.getSetting().isPhoneAndPc()) {
				// 本次请求是PC
				if (token.contains(source_pc)) {
					// 单节点
					if (null == jedisClusterTemplate.getJedisCluster()) {
						// Finds every stored login of this uTag; the "#" right after uTag keeps
						// "21" from matching keys of "210".
						Set<String> keys = jedisTemplate
								.keys(token_key + tag
										+ authorizationInfo.getSetting().getUTag() + "#*");
						keys.parallelStream().forEach(new Consumer<String>() {
							@Override
							public void accept(String k) {
								// With phoneAndPc on, only sessions of the same client kind as the
								// new login are pushed out.
								if (k.contains("#" + source_pc)) {
									// The old entry is overwritten with a "FAILl#" message and a
									// 7-day TTL (7*24*60*60 = 604800 s), so verifyRedis can tell
									// that user why the session ended before deleting it.
									jedisTemplate.setex(k, 7 * 24 * 60 * 60, "FAILl#" + "您的帐号" + DateTime.format()
											+ "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
								}
							}
						});
					} else {
						Set<String> keys = jedisClusterTemplate
								.keys(token_key + tag
										+ authorizationInfo.getSetting().getUTag() + "#*");
						keys.parallelStream().forEach(new Consumer<String>() {
							@Override
							public void accept(String k) {
								if (k.contains("#" + source_pc)) {
									jedisClusterTemplate.setex(k, 7 * 24 * 60 * 60, "FAILl#" + "您的帐号" + DateTime.format()
											+ "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
								}
							}
						});
					}
				}
				// 本次请求是PHONE
				else {
					// 单节点
					if (null == jedisClusterTemplate.getJedisCluster()) {
						Set<String> keys = jedisTemplate
								.keys(token_key + tag
										+ authorizationInfo.getSetting().getUTag() + "#*");
						keys.parallelStream().forEach(new Consumer<String>() {
							@Override
							public void accept(String k) {
								if (k.contains("#" + source_phone)) {
									jedisTemplate.setex(k, 7 * 24 * 60 * 60, "FAILl#" + "您的帐号" + DateTime.format()
											+ "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
								}
							}
						});
					}
					// 集群
					else {
						Set<String> keys = jedisClusterTemplate
								.keys(token_key + tag
										+ authorizationInfo.getSetting().getUTag() + "#*");
						keys.parallelStream().forEach(new Consumer<String>() {
							@Override
							public void accept(String k) {
								if (k.contains("#" + source_phone)) {
									jedisClusterTemplate.setex(k, 7 * 24 * 60 * 60, "FAILl#" + "您的帐号" + DateTime.format()
											+ "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
								}
							}
						});
					}
				}
			}
			// 只要是用的同一个号，不区分终端
			else {
				// 单节点
				if (null == jedisClusterTemplate.getJedisCluster()) {
					// With phoneAndPc off, every existing session of this uTag is marked, whatever
					// its client kind.
					Set<String> keys = jedisTemplate
							.keys(token_key + tag
									+ authorizationInfo.getSetting().getUTag() + "#*");
					keys.parallelStream().forEach(new Consumer<String>() {
						@Override
						public void accept(String k) {
							jedisTemplate.setex(k, 7 * 24 * 60 * 60, "FAILl#" + "您的帐号" + DateTime.format()
									+ "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
						}
					});
				}
				// 集群
				else {
					Set<String> keys = jedisClusterTemplate
							.keys(token_key + tag
									+ authorizationInfo.getSetting().getUTag() + "#*");
					keys.parallelStream().forEach(new Consumer<String>() {
						@Override
						public void accept(String k) {
							jedisClusterTemplate.setex(k, 7 * 24 * 60 * 60, "FAILl#" + "您的帐号" + DateTime.format()
									+ "在其他地方登录，该处被迫下线，请知悉。如非本人登录，请及早修改密码。");
						}
					});
				}
			}

		}
		// ===========处理顶号
		String result = JSON.toJSONString(authorizationInfo);
		// 单节点
		if (null == jedisClusterTemplate.getJedisCluster()) {
			// The TTL follows the client kind in the key suffix: pcTime for "#PC" keys, phoneTime
			// otherwise.
			if (token.contains(source_pc)) {
				jedisTemplate.setex(
						token_key + tag + authorizationInfo.getSetting().getUTag() + "#"
								+ token,
						authorizationInfo.getSetting().getPcTime(), result);
			} else {
				jedisTemplate.setex(
						token_key + tag + authorizationInfo.getSetting().getUTag() + "#"
								+ token,
						authorizationInfo.getSetting().getPhoneTime(), result);
			}
		}
		// 集群
		else {
			if (token.contains(source_pc)) {
				jedisClusterTemplate.setex(
						token_key + tag + authorizationInfo.getSetting().getUTag() + "#"
								+ token,
						authorizationInfo.getSetting().getPcTime(), result);
			} else {
				jedisClusterTemplate.setex(
						token_key + tag + authorizationInfo.getSetting().getUTag() + "#"
								+ token,
						authorizationInfo.getSetting().getPhoneTime(), result);
			}
		}
	}

	/**
	 * 获取REDIS的KEY
	 * @param token
	 * @return
	 */
	public String getRedisKey(String token) {
		// A null or empty argument falls back to the token of the current request.
		if (TypeConvert.isNull(token)) {
			token = getToken();
		}
		// Plain decoding, so this returns a key even for an expired token; it does not check
		// Redis.
		DecodedJWT jwt = JWT.decode(token);
		AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(),
				AuthorizationInfo.class);
		String tag = authorizationInfo.isSystem() ? "system:" : "door:";
		String source = jwt.getHeaderClaim("source").asString();
		// Produces the same format squeeze writes, e.g.
		// USERLOGIN-TOKEN-VERSION-1.0:door:21#<md5>#PC.
		return token_key + tag
				+ authorizationInfo.getSetting().getUTag() + "#" + MD5Util.MD5Encode(token, "UTF-8")
				+ "#" + source;
	}
	
	/**
	 * 更新 token
	 * 
	 * @param redisKey
	 * @param authorizationInfo
	 * @return
	 * @throws ExceptionJWTInvalid
	 */
	public String updateToken(String redisKey, AuthorizationInfo authorizationInfo) throws ExceptionJWTInvalid {
		try {
			// 判断是PC端还是其他
			String source = redisKey.substring(redisKey.lastIndexOf("#") + 1);
			int timeOut = 0;
			if (source_pc.equals(source)) {
				timeOut = authorizationInfo.getSetting().getPcTime();
			} else {
				timeOut = authorizationInfo.getSetting().getPhoneTime();
			}
			// 刷新过期时间
			if (null == jedisClusterTemplate.getJedisCluster()) {
				// Only an existing login is refreshed; a key that has expired or been cleared is
				// not recreated.
				if (jedisTemplate.exists(redisKey)) {
					jedisTemplate.del(redisKey);
					// Rewriting with setex replaces the stored AuthorizationInfo and restarts its
					// TTL, so verifyJWT returns the new data from then on.
					jedisTemplate.setex(redisKey, timeOut, JSON.toJSONString(authorizationInfo));
					// Success is signalled by returning null; failure only by the exception.
					return null;
				}
				throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
			}
			if (jedisClusterTemplate.exists(redisKey)) {
				jedisClusterTemplate.del(redisKey);
				jedisClusterTemplate.setex(redisKey, timeOut, JSON.toJSONString(authorizationInfo));
				return null;
			}
			throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
		} catch (Exception e) {
			// Every failure, including the ExceptionTokenInvalid thrown just above, reaches
			// callers as ExceptionJWTInvalid.
			throw new ExceptionJWTInvalid("token verify faill, 非法验证!");
		}

	}

	/**
	 * 验证当前 token
	 * 
	 * @return
	 * @throws ExceptionJWTInvalid
	 * @throws ExceptionTokenInvalid
	 * @throws ExceptionRedisInvalid
	 * @throws ParseException 
	 */
	public AuthorizationInfo verifyJWT() throws ExceptionJWTInvalid, ExceptionTokenInvalid, ExceptionRedisInvalid, ParseException {
		// Verifies whatever token getToken finds on the current request.
		return verifyJWT(getToken());
	}

	/**
	 * 验证 token，过期时交给过期处理
	 * 
	 * @param token
	 * @return
	 * @throws ExceptionJWTInvalid
	 * @throws ExceptionTokenInvalid
	 * @throws ExceptionRedisInvalid
	 * @throws ParseException 
	 */
	public AuthorizationInfo verifyJWT(String token)
			throws ExceptionJWTInvalid, ExceptionTokenInvalid, ExceptionRedisInvalid, ParseException {
		// A missing token yields null instead of an exception, and callers such as clearRedisToken
		// treat null as not logged in.
		if (TypeConvert.isNull(token)) {
			return null;
		}
		Algorithm algorithm = Algorithm.HMAC256(algorithmKey);
		try {
			JWTVerifier verifier = JWT.require(algorithm).withIssuer(issuer).build();
			// Checks signature, issuer and expiry; an expired token goes to the catch below, while
			// other verification failures propagate as the library's unchecked exceptions.
			DecodedJWT jwt = verifier.verify(token);
			AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(),
					AuthorizationInfo.class);
			String tag = authorizationInfo.isSystem() ? "system:" : "door:";
			// 验证Redis中token
			if (authorizationInfo.getSetting().isRedisAuto()) {
				String redis_key = token_key + tag
						+ authorizationInfo.getSetting().getUTag() + "#" + MD5Util.MD5Encode(token, "UTF-8")
						+ "#" + jwt.getHeaderClaim("source").asString();
				// verifyRedis throws if the entry was marked by squeeze, and returns false if it
				// is gone.
				if (verifyRedis(redis_key)) {
					if (null == jedisClusterTemplate.getJedisCluster()) {
						// The Redis copy is returned rather than the claim, so changes written by
						// updateToken take effect without reissuing the token.
						return JSON.parseObject(jedisTemplate.get(redis_key), AuthorizationInfo.class);
					} else {
						return JSON.parseObject(jedisClusterTemplate.get(redis_key), AuthorizationInfo.class);
					}
				}
				return null;
			} else {
				// Without Redis binding the signed claim is the only source of truth.
				return authorizationInfo;
			}
		} catch (TokenExpiredException e) {
			// Expiry is not final: a renewal may be issued instead.
			return tokenTimeOutAutoCreate(token);
		}
	}

	/**
	 * token过期处理
	 * 
	 * @param token
	 * @return
	 * @throws ExceptionJWTInvalid
	 * @throws ExceptionTokenInvalid
	 * @throws ExceptionRedisInvalid
	 * @throws ParseException 
	 */
	private AuthorizationInfo tokenTimeOutAutoCreate(String token)
			throws ExceptionJWTInvalid, ExceptionTokenInvalid, ExceptionRedisInvalid, ParseException {
		// verify threw on expiry, so the claims are read again with plain decoding.
		DecodedJWT jwt = JWT.decode(token);
		AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(),
				AuthorizationInfo.class);
		String tag = authorizationInfo.isSystem() ? "system:" : "door:";
		String source = jwt.getHeaderClaim("source").asString();
		String redis_key = token_key + tag + authorizationInfo.getSetting().getUTag()
				+ "#" + MD5Util.MD5Encode(token, "UTF-8") + "#" + source;
		// 验证之后处理token
		if (!authorizationInfo.getSetting().isRedisAuto() || !verifyRedis(redis_key)) {
			// Renewal requires Redis binding and a live, unmarked entry; verifyRedis may already
			// have thrown with the squeeze message.
			throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
		}
		if (source.equals(source_pc)) {
			if (authorizationInfo.getSetting().isPcAutoToken()) {
				// Because redisAuto is true on this path, createPCJWT calls autoPCBind, which
				// delivers the new token through the "_.USR" cookie; the return value is not
				// needed here.
				createPCJWT(authorizationInfo);
			} else {
				throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
			}
		} else if (source.equals(source_phone)) {
			if (authorizationInfo.getSetting().isPhoneAutoToken()) {
				// 新token放入响应头 _.USR
				String newToken = createPhoneJWT(authorizationInfo);
				// The new phone token is exposed in the "_.USR" response header only when a
				// response is bound.
				if (null != BeanContextHolder.getResponse()) {
					BeanContextHolder.getResponse().setHeader("_.USR", newToken);
				}
			} else {
				throw new ExceptionTokenInvalid("登陆超时或未登录，请重新登录！");
			}
		}
		// The stored info from the old claim is returned, so the current request proceeds; any
		// source other than PC or PHONE gets this result without a new token.
		return authorizationInfo;
	}

	/**
	 * 验证Redis
	 * 
	 * @param redis_key
	 * @return
	 * @throws ExceptionTokenInvalid
	 */
	private boolean verifyRedis(String redis_key) throws ExceptionTokenInvalid {
		if (null == jedisClusterTemplate.getJedisCluster()) {
			if (jedisTemplate.exists(redis_key)) {
				String data = jedisTemplate.get(redis_key);
				// A squeeze mark is consumed once: the key is deleted and its message, with the
				// prefix stripped, becomes the exception text.
				if (data.startsWith("FAILl#")) {
					jedisTemplate.del(redis_key);
					throw new ExceptionTokenInvalid(data.replace("FAILl#", ""));
				}
			} else {
				// A missing key means logged out or expired, which callers turn into null or
				// ExceptionTokenInvalid.
				return false;
			}
		} else {
			if (jedisClusterTemplate.exists(redis_key)) {
				String data = jedisClusterTemplate.get(redis_key);
				if (data.startsWith("FAILl#")) {
					jedisClusterTemplate.del(redis_key);
					throw new ExceptionTokenInvalid(data.replace("FAILl#", ""));
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Logs out the current request's token by deleting its Redis entry; it returns true on every
	 * path that does not throw.
	 */
	public boolean clearRedisToken() throws ExceptionRedisInvalid, ParseException, ExceptionJWTInvalid, ExceptionTokenInvalid {
		String token = getToken();
		// Verifying first means a squeezed session throws here instead of being cleared, and an
		// expired one may be renewed before its old key is deleted.
		AuthorizationInfo authorizationInfo = verifyJWT(token);
		// Nothing verifiable to clear, which counts as already logged out.
		if(null==authorizationInfo) {
			return true;
		}
		DecodedJWT jwt = JWT.decode(token);
		String tag = getDoorOrSystem(authorizationInfo.isSystem());
		String source = jwt.getHeaderClaim("source").asString();
		// Same key format as squeeze and verifyJWT; if the format changes in one place it must
		// change in all of them.
		String redis_key = token_key + tag
				+ authorizationInfo.getSetting().getUTag() + "#" + MD5Util.MD5Encode(token, "UTF-8")
				+ "#" + source;
		if (null == jedisClusterTemplate.getJedisCluster()) {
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
	 * Same "system:"/"door:" choice that the other methods make inline.
	 */
	protected String getDoorOrSystem(boolean flag) {
		return flag ? "system:" : "door:";
	}
	
	/**
	 * Standalone check that verifies a fixed token with the same key, issuer and claim key as the
	 * bean, then prints the uTag and the MD5 used in Redis keys.
	 */
	public static void main(String[] args) {
		String algorithmKey = "secret";
		String issuer = "auth.Mr-Example";
		String claimKey = "data";

		String token = "eyJ0eXAiOiJKV1QiLCJzb3VyY2UiOiJQQyIsImFsZyI6IkhTMjU2In0.eyJkYXRhIjoie1wiYWRtaW5cIjpmYWxzZSxcInNldHRpbmdcIjp7XCJkb21haW5cIjpcIi5jcWpzZnouY25cIixcInBjQXV0b1Rva2VuXCI6dHJ1ZSxcInBjVGltZVwiOjg2NDAwLFwicGhvbmVBbmRQY1wiOnRydWUsXCJwaG9uZUF1dG9Ub2tlblwiOnRydWUsXCJwaG9uZVRpbWVcIjoyNTkyMDAwLFwicmVkaXNBdXRvXCI6dHJ1ZSxcInNxdWVlemVcIjpmYWxzZSxcInVUYWdcIjpcIjIxXCJ9LFwic3lzdGVtXCI6ZmFsc2UsXCJ1c2VyXCI6e1wiY29tcGFueVwiOlwiXCIsXCJjb21wYW55UGF0aFwiOlwiNTAwMTE3XCIsXCJpZFwiOjIxLFwibG9naW5Vc2VybmFtZVwiOlwiY3F4ZjUwMDExN1wiLFwibW9kaWZpZWRUaW1lXCI6XCIyMDE5LTA3LTExXCIsXCJtb2RpZmllcklkXCI6MjEsXCJuYW1lXCI6XCLlkIjlt53ljLrnrqHnkIblkZhcIixcInRlYWNoZXJJZFwiOlwiMjFcIixcInRlYWNoZXJSb2xlSWRcIjpcIjJcIixcInRlYWNoZXJfcGF0aFwiOlwiaHR0cDovL3RlYWNoZXIuY3Fqc2Z6LmNuXCIsXCJ1c2VybmFtZVwiOlwiY3F4ZjUwMDExN1wifX0iLCJpc3MiOiJhdXRoLk1yLVd1IiwiZXhwIjoxNTY0ODExNTIwLCJpYXQiOjE1NjQ3MjUxMzAsImp0aSI6IjQ1N2FkYTdkLWE4ZjAtNDg2Yy04M2YwLTBiOTQ3NjI3M2NjNSJ9.XhVjiyR2q1ljJe-sKSV2Qrj0M1UuyaMe11Sgs2VbZPc";
		Algorithm algorithm = Algorithm.HMAC256(algorithmKey);
		// Any exception ends the run silently, so a token that fails verification prints nothing.
		try {
			JWTVerifier verifier = JWT.require(algorithm).withIssuer(issuer).build();
			DecodedJWT jwt = verifier.verify(token);
			AuthorizationInfo authorizationInfo = JSON.parseObject(jwt.getClaim(claimKey).asString(),
					AuthorizationInfo.class);
			System.err.println(authorizationInfo.getSetting().getUTag());
			System.err.println(MD5Util.MD5Encode(token, "UTF-8"));
		} catch (Exception e) {
		}
	}
}
