/*
 * Asks a remote skin service over HTTP GET which of a user's skin or avatar item ids the user
 * owns, and returns the answers as a map from item id to ownership flag. Both public queries
 * follow the same sequence. They reject a null or empty id list, join the ids with commas through
 * collectionToString, and build a signed query URL. They then fetch the body with the inherited
 * restTemplate and require a code of SUCCESS before reading the result array. Skin requests take
 * their host from getSkinUrl, while avatar requests take it through the avatarLoadBalance field.
 */
package com.dalnorex.gameapi.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.loadbalance.RoundRobin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GameApi("skinApi")
public class SkinApi extends AbstractApi{

    private static final Logger log = LoggerFactory.getLogger(SkinApi.class);


    /**
     * Action labels passed into the error-message helpers so a GameApiException names the
     * operation that failed.
     */
    public static final String ACT_CHECK_SKIN = "批量查询是否拥有皮肤";
    public static final String ACT_CHECK_AVATAR = "批量查询是否拥有avatar";


    //avatar的静态资源
    private RoundRobin avatarLoadBalance = new RoundRobin();


    /**
     * 批量查询用户是否拥有皮肤
     */
    public Map<Integer, Boolean> querySkinList(Long uid, Collection<Integer> itemList) throws GameApiException {
        // This check also protects collectionToString, which cannot handle an empty collection.
        if (itemList == null || itemList.isEmpty()) {
            throw new GameApiException(getErrorMsg(uid, ACT_CHECK_SKIN, "itemList 为null"));
        }
        //组成查询的字符串
        String itemListStr = collectionToString(itemList);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("http://");
        stringBuilder.append(getSkinUrl(uid));
        stringBuilder.append("/api/query_haveskin_list?");
        stringBuilder.append("Uin=").append(uid);
        stringBuilder.append("&skinidlist=").append(itemListStr);
        // The signature is computed from the uid and the exact string sent in skinidlist, so both
        // must come from the same itemListStr.
        stringBuilder.append("&sign=").append(getSkinSign(uid, itemListStr));

        String result = restTemplate.getForObject(stringBuilder.toString(), String.class);
        if (result == null) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_CHECK_SKIN));
        }
        // fastjson throws its own unchecked exception on a body that is not JSON, and this method
        // does not catch it.
        JSONObject resultMap = JSON.parseObject(result);
        //请求结果
        if (!"SUCCESS".equals(resultMap.getString("code"))) {
            // The complete request URL is logged together with the raw body so that a non-success
            // code can be traced.
            log.error("querySkinList [url]:{}", stringBuilder);
            log.error("querySkinList un success:{}", result);
            throw new GameApiException(getErrorMsgCauseCode(uid, ACT_CHECK_SKIN, resultMap.get("code")));
        }
        // msg中含有"{"时返回空结果
        if (resultMap.getString("msg").contains("{")) {
            // Callers get no entries for any requested id here, rather than an exception.
            return new HashMap<>();
        }
        JSONArray skinItems = resultMap.getJSONArray("result");
        //返回结果封装
        Map<Integer, Boolean> resMap = new HashMap<>();
        // Each array element adds one entry. A repeated skinID overwrites the earlier flag, and a
        // requested id missing from the array gets no key. For example, requesting 3,7 with a
        // reply holding only 3 makes get(7) return null rather than false.
        for (int i = 0; i < skinItems.size(); i++) {
            JSONObject itemData = skinItems.getJSONObject(i);
            Integer itemId = itemData.getInteger("skinID");
            Boolean haveFlag = itemData.getBoolean("haveflag");

            resMap.put(itemId, haveFlag);
        }
        return resMap;
    }


    /**
     * Same flow as querySkinList, but with the avatar host, path, itemidlist parameter and itemid
     * response key.
     */
    public Map<Integer, Boolean> queryAvatarList(Long uid, Collection<Integer> itemList) throws GameApiException {
        if (itemList == null || itemList.isEmpty()) {
            throw new GameApiException(getErrorMsg(uid, ACT_CHECK_AVATAR, "itemList 为null"));
        }
        //组成查询的字符串
        String itemListStr = collectionToString(itemList);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("http://");
        // The host comes from avatarLoadBalance applied to the configured avatar address, not from
        // getSkinUrl.
        stringBuilder.append(avatarLoadBalance.getReqUrl(apiUrlPros.getAvatarSkin()));
        stringBuilder.append("/api/query_have_avatar_skinlist?");
        stringBuilder.append("Uin=").append(uid);
        stringBuilder.append("&itemidlist=").append(itemListStr);
        // Signed with the same helper as skins, over the same comma string sent in itemidlist.
        stringBuilder.append("&sign=").append(getSkinSign(uid, itemListStr));

        String result = restTemplate.getForObject(stringBuilder.toString(), String.class);
        if (result == null) {
            throw new GameApiException(getErrorMsg(uid, ACT_CHECK_AVATAR,"返回消息为null"));
        }
        JSONObject resultMap = JSON.parseObject(result);
        //请求结果
        if (!"SUCCESS".equals(resultMap.getString("code"))) {
            log.error("queryAvatarList [url]:{}", stringBuilder);
            log.error("queryAvatarList un success:{}", result);
            throw new GameApiException(getErrorMsgCauseCode(uid, ACT_CHECK_AVATAR, resultMap.get("code")));
        }
        // msg中含有"{"时返回空结果
        if (resultMap.getString("msg").contains("{")) {
            return new HashMap<>();
        }
        JSONArray avatarItems = resultMap.getJSONArray("result");
        //返回结果封装
        Map<Integer, Boolean> resMap = new HashMap<>();
        for (int i = 0; i < avatarItems.size(); i++) {
            JSONObject itemData = avatarItems.getJSONObject(i);
            // Avatar replies use the key itemid where skin replies use skinID.
            Integer itemId = itemData.getInteger("itemid");
            Boolean haveFlag = itemData.getBoolean("haveflag");

            resMap.put(itemId, haveFlag);
        }
        return resMap;
    }


    /**
     * Appends each id followed by a comma, then deletes the final comma. For example, [3, 7, 12]
     * gives "3,7,12" and a null element gives "null". The collection must be non-empty, because on
     * an empty builder deleteCharAt(-1) throws StringIndexOutOfBoundsException.
     */
    private String collectionToString(Collection<Integer> collection) {
        StringBuilder itemListSb = new StringBuilder();
        for (Integer item : collection) {
            itemListSb.append(item).append(",");
        }
        return itemListSb.deleteCharAt(itemListSb.length() - 1).toString();
    }

}
