/*
 * Reads and spends a user's coin balance on a host chosen per user by getSkinUrl. Both calls build
 * the URL by string concatenation and sign it with getSkinSign. Each parses the reply with
 * parseStr and requires code SUCCESS, otherwise it throws GameApiException. Consumption sends the
 * amount, the reason and the purchased items as encoded JSON.
 */
package com.dalnorex.gameapi.api;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.GameItem;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询迷你币
 */
@GameApi("miniCoinApi")
public class MiniCoinApi extends AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(MiniCoinApi.class);

    private static final String ACT_CHECK_MINI_COIN = "查询迷你币";
    private static final String ACT_CONSUME_MINI_COIN = "消耗迷你币";

    /**
     * 查询迷你币
     *
     * @param uid 用户UID
     * @return 迷你币数量
     */
    public Integer queryMiniCoin(Long uid) throws GameApiException {
        // The query is signed over uid alone.
        String requestUrl = "http://" + getSkinUrl(uid)  + "/api/query_coin?Uin=" + uid + "&sign=" + getSkinSign(uid);
        String result = restTemplate.getForObject(requestUrl, String.class);
        // Both a null body and an empty body fail here.
        if (ObjectUtil.isEmpty(result)) {
            throw new GameApiException(getErrorMsg(uid, ACT_CHECK_MINI_COIN, result));
        }
        Map<String, Object> resultMap = parseStr(result, ACT_CHECK_MINI_COIN, uid);
        if (ObjectUtil.notEqual(resultMap.getOrDefault("code", ""), "SUCCESS")) {
            throw new GameApiException(getErrorMsgCauseCode(uid, ACT_CHECK_MINI_COIN, resultMap.get("code")));
        }
        // Unlike the bean query, the balance sits directly under the top-level "result" key.
        Integer num = (Integer) resultMap.get("result");
        if (num == null) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_CHECK_MINI_COIN));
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
    public void consumeMiniCoin(Long uid, Integer num, String why, List<GameItem> itemList) throws GameApiException {
        // A null or empty item list fails before any request is built.
        if (ObjectUtil.isEmpty(itemList)) {
            throw new GameApiException(String.format("%s,购买的物品及数量不允许为空", ACT_CONSUME_MINI_COIN));
        }
        String decodeExData = JSONArray.toJSONString(itemList, getGameApiSnakeCaseSerializeConfig());
        String encodeExData;
        String encodeWhy;
        try {
            // The encoded forms go into the URL, but the sign is computed from the unencoded JSON
            // and reason.
            encodeExData = URLEncoder.encode(decodeExData, "utf-8");
            encodeWhy = why == null ? null : URLEncoder.encode(why, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_CONSUME_MINI_COIN));
        }
        String requestUrl = "http://" + getSkinUrl(uid) + "/api/huodong_rm_minicoin?Uin=" + uid + "&rmnum=" + num + "&why=" + encodeWhy + "&exdata=" + encodeExData + "&sign=" + getSkinSign(uid, decodeExData, num, why);
        // A URI keeps RestTemplate from re-encoding the percent-encoded query.
        URI targetUrl = URI.create(requestUrl);
        String result = restTemplate.getForObject(targetUrl, String.class);
        if (result == null) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_CONSUME_MINI_COIN));
        }
        Map<String, Object> resultMap = parseStr(result, ACT_CONSUME_MINI_COIN, uid);
        // A status other than SUCCESS logs the URL and reply, then throws with the returned code.
        if (ObjectUtil.notEqual(resultMap.getOrDefault("code", ""), "SUCCESS")) {
            log.error("MiniCoinApi.consumeMiniCoin() api result fail, url:{}, result:{}", requestUrl, result);
            throw new GameApiException(getErrorMsgCauseCode(uid, ACT_CONSUME_MINI_COIN, resultMap.get("code")));
        }
    }
}
