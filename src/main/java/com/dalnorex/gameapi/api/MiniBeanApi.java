/*
 * Reads and spends a user's bean balance on a host chosen per user by getSkinUrl. The query goes
 * through a GM endpoint with signed ts and uin variables and reads a nested return_result field.
 * Consumption builds a fully encoded URL carrying the amount, the reason and the item list as
 * JSON, signed over the unencoded values. Both parse the reply with parseStr and require a SUCCESS
 * status string, otherwise they throw GameApiException.
 */
package com.dalnorex.gameapi.api;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.consts.GameApiConst;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.GameItem;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询迷你豆
 */
@GameApi
public class MiniBeanApi extends AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(MiniBeanApi.class);

    private static final String ACT_CHECK_MINI_BEAN = "查询迷你豆";
    private static final String ACT_CONSUME_MINI_BEAN = "消耗迷你豆";

    /**
     * 查询迷你豆
     *
     * @param uid 用户UID
     * @return 迷你豆数量
     */
    public Integer queryMiniBean(Long uid) throws GameApiException {
        // ts is in seconds and is used both as a variable and inside the sign, so both carry the
        // same value.
        long ts = System.currentTimeMillis() / 1000;
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("path", "Account.MiniBean");
        uriVariables.put("ts", ts);
        uriVariables.put("uin", uid);
        // The signed string is the literal "query" joined to the requested path.
        uriVariables.put("sign", getSkinSign("queryAccount.MiniBean", ts, uid));
        String urlStr = getUrl(getSkinUrl(uid), GameApiConst.GM_API_URL, uriVariables);
        String result = restTemplate.getForObject(urlStr, String.class, uriVariables);
        if (result == null) {
            throw new GameApiException(getErrorMsg(uid, ACT_CHECK_MINI_BEAN, result));
        }
        Map<String, Object> resultMap = parseStr(result, ACT_CHECK_MINI_BEAN, uid);
        // A missing return_code defaults to "", so it fails the SUCCESS check the same way as an
        // error code does.
        if (!resultMap.getOrDefault("return_code", "").equals("SUCCESS")) {
            throw new GameApiException(getErrorMsgCauseCode(uid, ACT_CHECK_MINI_BEAN, resultMap.get("return_code")));
        }
        // The balance sits under return_result, keyed by the same path string that was sent in the
        // request.
        Integer num = (Integer) ((Map<String,Object>)resultMap.get("return_result")).get("Account.MiniBean");
        if (num == null) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_CHECK_MINI_BEAN));
        }
        return num;
    }

    /**
     * 消耗
     *
     * @param uid 用户UID
     * @param num 消耗数量
     * @param why 消耗原因
     * @param itemList 购买的物品及数量
     * @throws GameApiException
     */
    public void consumeMiniBean(Long uid, Integer num, String why, List<GameItem> itemList) throws GameApiException {
        // A null or empty item list is rejected before any network call.
        if (ObjectUtil.isEmpty(itemList)) {
            throw new GameApiException(String.format("%s, 购买的物品及数量不允许为空", ACT_CONSUME_MINI_BEAN));
        }
        // Items are serialised with the snake_case config, and that exact JSON string is what gets
        // signed.
        String decodeExData = JSONArray.toJSONString(itemList, getGameApiSnakeCaseSerializeConfig());
        String encodeExData;
        String encodeWhy;
        try {
            // Values are URL-encoded as UTF-8 for the query string, while the sign below uses the
            // raw JSON and the raw why.
            encodeExData = URLEncoder.encode(decodeExData, "utf-8");
            encodeWhy = why == null ? null : URLEncoder.encode(why, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_CONSUME_MINI_BEAN));
        }
        String requestUrl = "http://" + getSkinUrl(uid) + "/api/huodong_minibean_rm?Uin=" + uid + "&rmnum=" + num + "&why=" + encodeWhy + "&exdata=" + encodeExData + "&sign=" + getSkinSign(uid, decodeExData, num, why);
        // Passing a URI rather than a String makes RestTemplate send the already-encoded query as
        // is, without template expansion or a second round of encoding.
        URI targetUrl = URI.create(requestUrl);
        String result = restTemplate.getForObject(targetUrl, String.class);
        if (result == null) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_CONSUME_MINI_BEAN));
        }
        Map<String, Object> resultMap = parseStr(result, ACT_CONSUME_MINI_BEAN, uid);
        // The status key here is "code", not "return_code". On failure, the full URL and reply are
        // logged before throwing.
        if (ObjectUtil.notEqual(resultMap.getOrDefault("code", ""), "SUCCESS")) {
            log.error("MiniBeanApi.consumeMiniBean() api result fail, url:{}, result:{}", requestUrl, result);
            throw new GameApiException(getErrorMsgCauseCode(uid, ACT_CONSUME_MINI_BEAN, resultMap.get("code")));
        }
    }
}
