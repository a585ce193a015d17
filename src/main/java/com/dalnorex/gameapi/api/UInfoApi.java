/*
 * Fetches user profile data from remote HTTP services and turns the JSON replies into UInfoDTO
 * objects or single values. The single, list and map lookups all end in getUInfoByUidList. That
 * method sends the ids in pages of PAGE_SIZE, one signed request per page, and fills whichever of
 * a caller-supplied list or map is non-null. Account creation time and popularity are separate
 * one-user requests. Each passes a variable map to getUrl and restTemplate and is signed with
 * inherited helpers over the same timestamp it sends.
 */
package com.dalnorex.gameapi.api;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.consts.GameApiConst;
import com.dalnorex.gameapi.enums.BusinessApiResultEnum;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.UInfoDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GameApi
public class UInfoApi extends AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(UInfoApi.class);
    /**
     * Labels used only inside error messages; the single label is unused by the shown methods.
     */
    private static final String ACT_GET_INFO_LIST = "批量获取用户信息";
    private static final String ACT_GET_INFO_SINGLE = "单个获取用户信息";



    //每页查询条数
    private static final Integer PAGE_SIZE = 20;

    /**
     * Keys read from the RoleInfo object nested under profile.
     */
    private static final String USER_NICK_NAME = "NickName";
    private static final String USER_HEAD_ID = "head_id";

    /**
     * Holds the result code that getUserPopularValue compares with BusinessApiResultEnum.SUCCESS.
     */
    private static final String REQ_RESULT = "ret";

    /**
     * 根据uid获取用户信息
     */
    public UInfoDTO getUInfoByUid(Long uid) throws GameApiException {
        // uid为空
        if (uid == null) {
            // A null uid returns an empty DTO without making any request.
            return new UInfoDTO();
        }

        // Reuses the batch path with a one-element list and reads only its first element.
        List<UInfoDTO> userInfoList = getUInfoListByUids(Collections.singletonList(uid));
        // An empty list means the user was not returned.
        if (userInfoList.isEmpty()) {
            // This is also reached when the service answers but the entry lacks profile or
            // RoleInfo, because those entries are skipped.
            throw new GameApiException(String.format("迷你号不存在, uid: %s", uid));
        }
        return userInfoList.get(0);
    }

    /**
     * 批量获取用户信息
     */
    public List<UInfoDTO> getUInfoListByUids(List<Long> idList) throws GameApiException {
        // The list follows the order of entries in the responses, and omits skipped entries, so it
        // can be shorter than idList.
        List<UInfoDTO> uInfoDTOList = new ArrayList<>(idList.size());
        getUInfoByUidList(idList, null, uInfoDTOList);
        return uInfoDTOList;
    }

    /**
     * 批量获取用户信息
     */
    public Map<Long, UInfoDTO> getUInfoMapByUids(List<Long> idList) throws GameApiException {
        // Keyed by getUin() of each DTO, so a uin returned twice keeps its last DTO.
        Map<Long, UInfoDTO> uInfoMap = new HashMap<>(idList.size());
        getUInfoByUidList(idList, uInfoMap, null);
        return uInfoMap;
    }

    private void getUInfoByUidList(List<Long> idList,
                                   Map<Long, UInfoDTO> uInfoDTOMap,
                                   List<UInfoDTO> uInfoDTOList) throws GameApiException {
        // ObjectUtil.isEmpty covers both null and empty, leaving the outputs untouched. This also
        // guarantees idList.get(0) below exists.
        if (ObjectUtil.isEmpty(idList)) {
            return;
        }
        // index survives across loop passes, so each page resumes where the previous one stopped;
        // do-while runs at least once because the list is non-empty.
        int index = 0;
        do {
            StringJoiner idListStr = new StringJoiner("-");
            // Sends at most PAGE_SIZE ids per request, joined with "-". For example, 45 ids go
            // out as batches of 20, 20 and 5, each like "101-102-103".
            for (int size = 0; size < PAGE_SIZE && index < idList.size(); size++, index++) {
                idListStr.add(String.valueOf(idList.get(index)));
            }

            //请求用户信息
            long ts = System.currentTimeMillis() / 1000L;
            Map<String, Object> uriVariables = new HashMap<>(7);
            uriVariables.put("time", ts);
            // For every page, uin and the auth hash use the first id of the whole list, not the
            // first id of the current page.
            uriVariables.put("uin", idList.get(0));
            uriVariables.put("ver", "1.2.1");
            uriVariables.put("apiid", "45");
            uriVariables.put("auth", md5(ts, "PROFILE_AUTH_SALT_PLACEHOLDER", idList.get(0)));
            uriVariables.put("act", "getProfileBatch2");
            uriVariables.put("op_uin_list", idListStr);
            String url = getUrl(apiUrlPros.getProfile(), GameApiConst.UIN_INFO, uriVariables);
            // The same variable map is given to getForObject, which fills the URL placeholders
            // from it.
            String resultStr = restTemplate.getForObject(url, String.class, uriVariables);
            if (resultStr == null) {
                log.error("UInfoApi.getUInfoByUidList 返回值为null, url:{}", getCompleteUrl(apiUrlPros.getProfile(), GameApiConst.UIN_INFO, uriVariables));
                throw new GameApiException(getErrorMsgCauseNull(null, ACT_GET_INFO_LIST));
            }
            JSONArray resultArray;
            try {
                // A body that is not a JSON array is logged and rethrown as GameApiException
                // carrying the raw text.
                resultArray = JSONArray.parseArray(resultStr);
            } catch (Exception e) {
                log.error("getUInfoByUidList url: {}", getCompleteUrl(apiUrlPros.getProfile(), GameApiConst.UIN_INFO, uriVariables));
                log.error("getUInfoByUidList: {} 解析返回值失败：uid:{}, resultStr:{}", ACT_GET_INFO_LIST, idList.get(0), resultStr);
                throw new GameApiException(getErrorMsg(idList.get(0), ACT_GET_INFO_LIST, "解析返回值失败", resultStr));
            }

            for (int i = 0; i < resultArray.size(); i++) {
                //获取昵称，头像
                JSONObject userInfo = resultArray.getJSONObject(i);
                // Long.valueOf below needs this to be numeric; a null or non-numeric uin throws
                // NumberFormatException out of the method.
                String uinStr = userInfo.getString("uin");
                JSONObject profileMap = userInfo.getJSONObject("profile");
                // Entries without profile or RoleInfo are dropped silently rather than failing the
                // batch.
                if (profileMap == null) {
                    continue;
                }
                JSONObject roleInfoMap = profileMap.getJSONObject("RoleInfo");
                if (roleInfoMap == null) {
                    continue;
                }
                String nickName = roleInfoMap.getString(USER_NICK_NAME);
                Integer headId = roleInfoMap.getInteger(USER_HEAD_ID);
                UInfoDTO uInfoDTO = new UInfoDTO(Long.valueOf(uinStr), nickName, headId);
                // Only the non-null target is filled; each public caller passes exactly one.
                if (uInfoDTOMap != null) {
                    uInfoDTOMap.put(uInfoDTO.getUin(), uInfoDTO);
                }
                if (uInfoDTOList != null) {
                    uInfoDTOList.add(uInfoDTO);
                }
            }

        } while (index < idList.size());
    }


    /**
     * Throws only when the body is null. A non-SUCCESS return_code, a missing return_result or a
     * parse failure is logged and yields null.
     */
    public Long getUserAccountCreateTime(Long uid) throws GameApiException {
        long ts = System.currentTimeMillis() / 1000L;
        Map<String, Object> uriVariables = new LinkedHashMap<>();
        uriVariables.put("path", "Account.AccountCreateTime");
        uriVariables.put("ts", ts);
        uriVariables.put("uin", uid);
        // The sign covers "query", the path, ts and uid, which must equal the path, ts and uin
        // values placed in the map.
        uriVariables.put("sign", getSkinSign("query", "Account.AccountCreateTime", ts, uid));
        // Uses the same per-user host as the skin queries, via getSkinUrl.
        String url = getUrl(getSkinUrl(uid), GameApiConst.GM_API_URL, uriVariables);
        String resultStr = restTemplate.getForObject(url, String.class, uriVariables);
        if (resultStr == null) {
            log.error("UInfoApi.getUserAccountCreateTime 返回值为null, url:{}", getCompleteUrl(getSkinUrl(uid), GameApiConst.GM_API_URL, uriVariables));
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_GET_INFO_LIST));
        }
        try {
            JSONObject resultObj = JSONObject.parseObject(resultStr);
            // ObjectUtil.equal compares null-safely, so a missing return_code goes to the else
            // branch.
            if (ObjectUtil.equal(resultObj.getString("return_code"), "SUCCESS")) {
                JSONObject returnResult = resultObj.getJSONObject("return_result");
                if(ObjectUtil.isNotNull(returnResult)){
                    // getLong returns null when the key is absent, so a successful reply can still
                    // produce null.
                    return returnResult.getLong("Account.AccountCreateTime");
                }
            } else {
                log.error("UInfoApi.getUserAccountCreateTime 请求失败，url: {}, result:{}", getCompleteUrl(getSkinUrl(uid), GameApiConst.GM_API_URL, uriVariables), resultStr);
            }
        } catch (Exception e) {
            log.error("UInfoApi.getUserAccountCreateTime url: {}", getCompleteUrl(getSkinUrl(uid), GameApiConst.GM_API_URL, uriVariables));
            log.error("UInfoApi.getUserAccountCreateTime: {} 解析返回值失败：uid:{}, resultStr:{}", ACT_GET_INFO_LIST, uid, resultStr);
        }
        return null;
    }

    /**
     * Unlike getUserAccountCreateTime, every failure here, including unparsable JSON, is thrown as
     * GameApiException.
     */
    public Integer getUserPopularValue(Long uin) throws GameApiException {
        // 构造接口请求
        long ts = DateUtil.currentSeconds();
        Map<String, Object> uriVariables = new LinkedHashMap<>();
        uriVariables.put("cmd", "getProfile");
        uriVariables.put("uin", uin);
        uriVariables.put("op_uin", uin);
        uriVariables.put("time", ts);
        uriVariables.put("pop", 1);
        uriVariables.put("pop_data", 1);
        // The token combines uin, the same ts sent as time, and the command name, so those three
        // values must stay in step with the map.
        uriVariables.put("token", md5(uin, "POPULAR_TOKEN_SALT_PLACEHOLDER", ts, "#getProfile#"));

        // 执行请求
        String url = getUrl(apiUrlPros.getPopular(), GameApiConst.UIN_INFO, uriVariables);
        String result = restTemplate.getForObject(url, String.class, uriVariables);
        // 判断结果
        if (result == null) {
            log.error("UInfoApi.getUserPopularValue result is null, url:{}", getCompleteUrl(apiUrlPros.getPopular(), GameApiConst.UIN_INFO, uriVariables));
            throw new GameApiException(getErrorMsgCauseNull(uin, "获取用户人气值"));
        }

        // 转换
        JSONObject resultObj;
        try{
            resultObj = JSONObject.parseObject(result);
        }catch (Exception ex){
            log.error("UInfoApi.getUserPopularValue JSONObject.parseObject fail, result: {}", result);
            // A parse failure surfaces only the generic FAIL message; the raw body appears in the
            // log instead.
            throw new GameApiException(BusinessApiResultEnum.FAIL.getMessage());
        }

        // A missing ret reads as null and is compared null-safely against the success code.
        boolean ifSuccess = ObjectUtil.equal(resultObj.getInteger(REQ_RESULT), BusinessApiResultEnum.SUCCESS.getCode());
        if(!ifSuccess){
            log.error("【获取玩家人气值失败】 uin:{}, param: {}, result: {}", uin, uriVariables, result);
            throw new GameApiException(getErrorMsgCauseCode(uin, "获取用户人气值", resultObj.getInteger(REQ_RESULT)));
        }

        // A missing popularity gives 0.
        return ObjectUtil.defaultIfNull(resultObj.getInteger("popularity"), 0);
    }

}
