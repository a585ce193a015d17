/*
 * Shared base for the game API beans. It builds request URLs: query templates that RestTemplate
 * fills, skin hosts picked by uid, cover image paths and signed business URLs. It also computes
 * MD5 signs, encrypts with an injected AES cipher and formats the text put into GameApiException.
 * Subclasses get their collaborators injected here and call these helpers. sendBusinessRequest is
 * the only method that sends a request itself, combining getBusinessApiUrl, md5 and the error
 * helpers.
 */
package com.dalnorex.gameapi.api;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.properties.ApiUrlPros;
import com.dalnorex.gameapi.properties.Business;

import javax.annotation.Resource;
import javax.crypto.Cipher;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.DigestUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * {@link AbstractApi}
 * 游戏Api基类：请求地址、签名、加密与错误信息
 *
 */
public abstract class AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(AbstractApi.class);

    /**
     * Appended after all other parts in getSkinSign, so changing it changes every sign that method
     * produces.
     */
    private static final String SKIN_SIGN_SALT = "#SKIN_SIGN_SALT_PLACEHOLDER#";

    @Resource
    protected RestTemplate restTemplate;

    /**
     * Holds the configured hosts; StarterTest shows that with an empty gameapi.profiles.active no
     * bean of this name exists and no GameApi bean loads either.
     */
    @Resource(name = "apiUrlPros")
    protected ApiUrlPros apiUrlPros;

    @Resource
    protected ObjectMapper objectMapper;

    /**
     * StarterTest shows each lookup of this bean yields a new Cipher, so this instance owns its
     * own one, yet every thread calling this bean still shares it.
     */
    @Resource(name = "aes128CbcEncryptCipher")
    private Cipher aes128CbcEncryptCipher;

    @Resource(name = "gameApiSnakeCaseSerializeConfig")
    private SerializeConfig gameApiSnakeCaseSerializeConfig;

    /**
     * 请求地址模板，每个参数为 name={name}，由restTemplate展开
     */
    protected String getUrl(String host, String path, Map<String, Object> uriVariables) {
        // With a path that already has a query, parameters are appended with "&" instead of a new
        // "?"; with an empty map the result still ends in that bare prefix character.
        StringJoiner query = new StringJoiner("&", path.contains("?") ? "&" : "?", "");
        // Only placeholders go into the string, e.g. {uid=1, t=2} gives "?uid={uid}&t={t}"; values
        // are matched by name, so map order does not affect which value lands where.
        uriVariables.keySet().forEach(name -> query.add(name + "={" + name + "}"));
        return "http://" + host + path + query;
    }

    /**
     * 展开参数后的完整地址，用于日志
     */
    protected String getCompleteUrl(String host, String path, Map<String, Object> uriVariables) {
        // Builds the same template and then substitutes the map's values by name, giving the
        // filled-in URL for logs.
        return UriComponentsBuilder.fromUriString(getUrl(host, path, uriVariables)).buildAndExpand(uriVariables).toUriString();
    }

    protected String getErrorMsg(Long uid, String act, Object... details) {
        // Example: getErrorMsgCauseCode(10001L, "查询", 3) yields "查询失败, uid: 10001, 错误码: 3";
        // several details are joined with ", ".
        return String.format("%s失败, uid: %s, %s", act, uid, StrUtil.join(", ", details));
    }

    protected String getErrorMsgCauseNull(Long uid, String act) {
        return getErrorMsg(uid, act, "返回值为空");
    }

    protected String getErrorMsgCauseCode(Long uid, String act, Object code) {
        return getErrorMsg(uid, act, "错误码: " + code);
    }

    /**
     * 解析返回的json对象，嵌套对象同为Map
     */
    protected Map<String, Object> parseStr(String result, String act, Long uid) throws GameApiException {
        try {
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("{} 解析返回值失败：uid:{}, result:{}", act, uid, result);
            // The raw response goes into both the log and the exception message, so callers see
            // what failed to parse.
            throw new GameApiException(getErrorMsg(uid, act, "解析返回值失败", result));
        }
    }

    protected String md5(Object... parts) {
        // Parts are concatenated with no separator and hashed as UTF-8 to lowercase hex, so
        // md5("a", 1) digests the text "a1".
        return DigestUtils.md5DigestAsHex(StrUtil.join("", parts).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 皮肤、迷你币及gm接口的签名
     */
    protected String getSkinSign(Object... parts) {
        // The parts are joined first and the salt becomes the last piece of the digested text.
        return md5(StrUtil.join("", parts), SKIN_SIGN_SALT);
    }

    /**
     * 按uid选取皮肤服务地址
     */
    protected String getSkinUrl(Long uid) {
        List<String> skin = apiUrlPros.getSkin();
        // Modulo keeps one uid on one host: with three hosts uid 10001 gives index 2; Math.abs
        // covers negative uids (-5 % 3 is -2); an empty host list makes the modulo throw
        // ArithmeticException.
        return skin.get((int) Math.abs(uid % skin.size()));
    }

    protected String getCover(String node, String dir, String md5) {
        return "http://" + apiUrlPros.getMapImg() + "/" + node + "/" + dir + "/" + md5 + ".png";
    }

    protected static String encode(String text) throws GameApiException {
        try {
            // Form encoding: spaces become "+" and characters such as "/", ":" and "?" are
            // percent-escaped; the declared UnsupportedEncodingException is why IOException is
            // caught.
            return URLEncoder.encode(text,"utf-8");
        }catch (IOException e){
            throw new GameApiException(e);
        }
    }

    /**
     * AES-128-CBC加密后Base64
     */
    protected String aes128CbcEncrypt(String text) throws GameApiException {
        try {
            // Cipher objects are not thread-safe and this one is shared by every caller of this
            // bean, so doFinal runs under its lock; doFinal also resets the cipher to its
            // initialised state, so each call encrypts independently.
            synchronized (aes128CbcEncryptCipher) {
                return Base64.getEncoder().encodeToString(aes128CbcEncryptCipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            throw new GameApiException(e);
        }
    }

    /**
     * 商业化接口地址，签名为 md5(apiId + cmd + uin + time + secret)
     */
    protected String getBusinessApiUrl(String cmd, Long uin) {
        Business business = apiUrlPros.getBusiness();
        // Seconds, not milliseconds; the same value goes into the time parameter and the sign,
        // e.g. apiId 7, cmd "x", uin 10001 and time 1600000000 digest "7x100011600000000" followed
        // by the secret.
        long time = System.currentTimeMillis() / 1000;
        return business.getUrl() + "?cmd=" + cmd + "&uin=" + uin + "&apiid=" + business.getApiId() + "&time=" + time
                + "&sign=" + md5(business.getApiId(), cmd, uin, time, business.getSecret());
    }

    /**
     * POST商业化接口，返回应答文本，应答为空时抛出异常
     */
    protected String sendBusinessRequest(String cmd, Long uin, String body) throws GameApiException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String requestUrl = getBusinessApiUrl(cmd, uin);
        String result;
        try {
            // Any RestClientException, including connection failures, is logged with the full URL
            // and rethrown as a GameApiException carrying its message.
            result = restTemplate.postForObject(requestUrl, new HttpEntity<>(body, headers), String.class);
        } catch (RestClientException e) {
            log.error("【actions: {}】request fail, URL: {}, errorMsg: {}", cmd, requestUrl, e.getMessage());
            throw new GameApiException(getErrorMsg(uin, cmd, e.getMessage()));
        }
        // A missing body comes back as null and is rejected here, so callers always get text to
        // parse.
        if (result == null) {
            throw new GameApiException(getErrorMsgCauseNull(uin, cmd));
        }
        return result;
    }

    /**
     * The field is private, so subclasses reach the injected fastjson SerializeConfig only through
     * this getter.
     */
    protected SerializeConfig getGameApiSnakeCaseSerializeConfig() {
        return gameApiSnakeCaseSerializeConfig;
    }
}
