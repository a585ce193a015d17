/*
 * Wraps the map service's HTTP endpoints: listing one user's maps filtered by mark and open flag,
 * setting or clearing a mark on a map, fetching name, cover and uploader for a batch of map ids,
 * and fetching download counts for a batch. Each method fills a map of query variables, builds the
 * URL from the configured map host plus an endpoint constant, sends a GET through the inherited
 * RestTemplate, and parses the text reply with fastjson or Jackson. Failures are raised as
 * GameApiException, with messages built by the inherited error helpers. Empty input or an empty
 * result gives an empty collection rather than an error.
 */
package com.dalnorex.gameapi.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.consts.GameApiConst;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.GameMapDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * 地图API
 *
 */
@GameApi("mapApi")
public class MapApi extends AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(MapApi.class);

    /**
     * Action labels passed into the inherited error-message builders, so each exception names the
     * operation that failed.
     */
    private static final String ACT_GET_MAPS = "获取地图列表";
    private static final String ACT_SPECIAL_MAP = "标记地图";
    private static final String ACT_GET_MAPS_DOWNLOAD = "批量获取地图下载量";

    private static final String ACT_GET_MAPS_MESSAGE = "批量获取地图信息";

    @Value("${gameapi.profiles.active}")
    private String active;

    /**
     * 获取用户所有地图
     * @param uid uid
     * @param startTime unix时间戳
     * @param specialId 地图标记
     * @return list
     * @throws GameApiException game api exception
     */
    public List<GameMapDTO> getMapList(Long uid, Long startTime, Integer specialId) throws GameApiException {
        // 毫秒时间戳转换成10位unix秒
        if (startTime > 10000000000L) {
            // Values above ten billion are taken as milliseconds, so 1600000000123 becomes
            // 1600000000, while a value already in seconds passes through unchanged. A null
            // startTime fails here when it is unboxed.
            startTime = startTime / 1000;
        }
        // The same user id goes in as both uin and op_uin, and the seconds bound goes in as min_t.
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("json", 1);
        uriVariables.put("uin", uid);
        uriVariables.put("op_uin", uid);
        uriVariables.put("min_t", startTime);
        uriVariables.put("smp", 1);
        String urlStr = getUrl(apiUrlPros.getMap(), GameApiConst.MAP_LIST, uriVariables);
        // The variable map is passed again as URI variables, so RestTemplate can expand any
        // placeholders that getUrl leaves in the template.
        String mapResult = restTemplate.getForObject(urlStr, String.class, uriVariables);
        // A missing body fails, and so does any reply in which "error" appears before the first
        // line break, because the leading .* does not cross newlines.
        if (mapResult == null || mapResult.matches(".*error([\\s\\S])*")) {
            log.error("getMapList[result]:{} | [url]:{}", mapResult, urlStr);
            throw new GameApiException(getErrorMsg(uid, ACT_GET_MAPS, "获取用户的地图列表异常"));
        }
        // A top-level JSON array such as [] means the user has no maps.
        if (mapResult.startsWith("[")) {
            return new ArrayList<>();
        }
        JSONObject maps = JSON.parseObject(mapResult);
        if (maps.isEmpty()) {
            return new ArrayList<>();
        }
        // When map_info_list is an array it is treated as empty. When it is an object, its keys
        // are map ids and its values are per-map objects.
        if (maps.getString("map_info_list").startsWith("[")) {
            return new ArrayList<>();
        }
        JSONObject mapInfoList = maps.getJSONObject("map_info_list");
        Set<String> mapIdSet = mapInfoList.keySet();
        List<GameMapDTO> mapList = new ArrayList<>();
        for (String id : mapIdSet) {
            JSONObject mapObj = mapInfoList.getJSONObject(id);
            // A map is skipped if its special field is present and differs from specialId, or if
            // its open field is present and not "1". If either field is absent, that check is
            // passed. For example, special=3 with specialId=3 and open="1" is kept, while open="0"
            // is dropped.
            Integer special = mapObj.getInteger("special");
            String open = mapObj.getString("open");
            // 只显示公开且标记匹配的地图
            if ((special != null && !special.equals(specialId)) || (open != null && !"1".equals(open))) {
                continue;
            }
            String node = mapObj.getString("node");
            String cover;
            // The cover uses thumb_md5 first, then thumb_md5_wait, and otherwise a fixed default
            // image. Both hash paths pass the map's node and dir to getCover.
            if (!StringUtils.isEmpty(mapObj.getString("thumb_md5"))) {
                String md5 = mapObj.getString("thumb_md5");
                cover = getCover(node, mapObj.getString("dir"), md5);
            } else if (!StringUtils.isEmpty(mapObj.getString("thumb_md5_wait"))) {
                String md5 = mapObj.getString("thumb_md5_wait");
                cover = getCover(node, mapObj.getString("dir"), md5);
            } else {
                cover = "https://image.cdn.example/c/20201105/ed2d21e2582604a1c655ed9b588cc5ef.png";
            }
            GameMapDTO gameMapDTO = new GameMapDTO();
            // The JSON key is the map id, so a non-numeric key throws NumberFormatException.
            gameMapDTO.setId(Long.parseLong(id));
            gameMapDTO.setName(mapObj.getString("name"));
            gameMapDTO.setCover(cover);
            mapList.add(gameMapDTO);
        }
        return mapList;
    }

    /**
     * 标记地图
     * @param uid uid
     * @param mapId mapId
     * @param specialId special
     * @param isCancel 是否取消标记
     * @throws GameApiException game api exception
     */
    public void setMapSpecial(Long uid, Long mapId, Integer specialId, Boolean isCancel) throws GameApiException {
        // One seconds value is used for both the token and the time variable, so the two always
        // agree.
        long now = System.currentTimeMillis() / 1000;
        // The token comes from the inherited md5 helper over uid, a fixed string, the time, and an
        // action tag, in that order.
        String token = md5(uid, "#API_SALT_PLACEHOLDER#", now, "#set_map_special#");
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("json", 1);
        uriVariables.put("type", 2);
        uriVariables.put("time", now);
        uriVariables.put("token", token);
        uriVariables.put("fn", mapId);
        uriVariables.put("op_uin", uid);
        uriVariables.put("uin", uid);
        uriVariables.put("special", specialId);
        // isCancel is unboxed, so null throws. When it is false, no cancel key is sent at all.
        if (isCancel) {
            uriVariables.put("cancel", 1);
        }
        String urlStr = getUrl(apiUrlPros.getMap(), GameApiConst.SET_MAP_SPECIAL, uriVariables);
        String mapResult = restTemplate.getForObject(urlStr, String.class, uriVariables);
        if (mapResult == null) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_SPECIAL_MAP));
        }
        JsonNode rootNode;
        try {
            // A body that is not valid JSON is reported with the raw reply as the message.
            rootNode = objectMapper.readTree(mapResult);
        } catch (IOException e) {
            throw new GameApiException(getErrorMsg(uid, ACT_SPECIAL_MAP, mapResult));
        }
        // JsonNode.toString() gives the JSON text, so only a numeric ret yields "0" or "4". A
        // string ret would keep its quotes.
        String ret = rootNode.path("ret").toString();
        // ret 4 is accepted as silently as 0. Any other value raises with the code in the message.
        if ("4".equals(ret)) {
            return;
        }
        if (!"0".equals(ret)) {
            throw new GameApiException(getErrorMsgCauseCode(uid, ACT_SPECIAL_MAP, ret));
        }
    }

    /**
     * 获取地图列表
     * @param mapIdList mapIdList
     * @return result
     * @throws GameApiException exception
     */
    public List<GameMapDTO> getMapList(List<String> mapIdList) throws GameApiException {
        // A null or empty id list returns at once without any HTTP call.
        if (mapIdList == null || mapIdList.size() <= 0) {
            return new ArrayList<>();
        }
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("ver", "0.33.10");
        uriVariables.put("json", 1);
        uriVariables.put("uin", 10000);
        StringJoiner sj = new StringJoiner("-");
        // Ids are joined with '-', so ["12","34"] becomes fn_list "12-34".
        mapIdList.forEach(sj::add);
        uriVariables.put("fn_list", sj.toString());

        String urlStr = getUrl(apiUrlPros.getMap(), GameApiConst.MAP_INFO, uriVariables);
        String mapResult = restTemplate.getForObject(urlStr, String.class, uriVariables);
        // This uses the same failure test as the per-user listing. The full expanded URL is
        // logged, and the message carries no uid.
        if (mapResult == null || mapResult.matches(".*error([\\s\\S])*")) {
            log.error("MapApi.getMapList exception, url: {} ", getCompleteUrl(apiUrlPros.getMap(), GameApiConst.MAP_INFO, uriVariables));
            log.error("MapApi.getMapList exception, result: {} ", mapResult);
            throw new GameApiException(getErrorMsg(null, ACT_GET_MAPS, "获取地图列表异常"));
        }
        JSONObject resultMap = JSONObject.parseObject(mapResult);
        List<GameMapDTO> mapList = new ArrayList<>();
        Set<String> resultKeySet = resultMap.keySet();
        // Each top-level key except "urls" is a map id. Entries without a select block, or whose
        // select has no node, are left out of the result.
        resultKeySet.forEach(key -> {
            if ("urls".equals(key)) {
                return;
            }
            JSONObject obj = resultMap.getJSONObject(key);
            JSONObject select = obj.getJSONObject("select");
            if (select == null) {
                return;
            }
            String node = select.getString("node");
            if (node == null) {
                return;
            }
            String cover;
            // This applies the same cover priority as the per-user listing: thumb_md5, then
            // thumb_md5_wait, then the default image.
            if (!StringUtils.isEmpty(select.getString("thumb_md5"))) {
                String md5 = select.getString("thumb_md5");
                cover = getCover(node, select.getString("dir"), md5);
            } else if (!StringUtils.isEmpty(select.getString("thumb_md5_wait"))) {
                String md5 = select.getString("thumb_md5_wait");
                cover = getCover(node, select.getString("dir"), md5);
            } else {
                cover = "https://image.cdn.example/c/20201105/ed2d21e2582604a1c655ed9b588cc5ef.png";
            }
            GameMapDTO gameMapDTO = new GameMapDTO();
            gameMapDTO.setId(Long.parseLong(key));
            gameMapDTO.setName(select.getString("name"));
            gameMapDTO.setCover(cover);
            // Uploader fields are copied from the select block's uin and uin_name.
            gameMapDTO.setUid(select.getInteger("uin"));
            gameMapDTO.setNickName(select.getString("uin_name"));
            mapList.add(gameMapDTO);
        });
        return mapList;
    }

    /**
     * 批量获取地图下载量
     * @param mapIds 地图id列表
     * @param uid uid
     * @return map
     * @throws GameApiException exception
     */
    public Map<Long, Long> getMapDownloadByMapIds(Collection<Long> mapIds, Long uid) throws GameApiException {
        // Null or empty input returns an empty map with no request.
        if (mapIds == null || mapIds.isEmpty()) {
            return new HashMap<>();
        }
        // Ids 7 and 8 become fn_list "7-8".
        StringJoiner stringJoiner = new StringJoiner("-");
        for (Long mapId : mapIds) {
            stringJoiner.add(mapId.toString());
        }
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("ver", "0.33.10");
        uriVariables.put("json", 1);
        uriVariables.put("uin", uid);
        uriVariables.put("fn_list", stringJoiner.toString());

        // This calls the same endpoint as the batch info lookup, but with the caller's uid.
        String urlStr = getUrl(apiUrlPros.getMap(), GameApiConst.MAP_INFO, uriVariables);
        String resultStr = restTemplate.getForObject(urlStr, String.class, uriVariables);
        // Only a null body is rejected here. No "error" text check is applied.
        if (resultStr == null) {
            throw new GameApiException(getErrorMsg(uid, ACT_GET_MAPS_DOWNLOAD, "返回消息为null"));
        }
        JSONObject resultMap = JSONObject.parseObject(resultStr);
        Map<Long, Long> resMap = new HashMap<>();
        Set<String> resultKeySet = resultMap.keySet();
        // Every key except "urls" is a map id. A map without a comment block is recorded with 0
        // downloads.
        resultKeySet.forEach(key -> {
            if ("urls".equals(key)) {
                return;
            }
            JSONObject obj = resultMap.getJSONObject(key);
            JSONObject commentMap = obj.getJSONObject("comment");
            long download = 0;
            if (commentMap != null) {
                download = commentMap.getLong("download_count");
            }
            // Keys are parsed back to Long, so a non-numeric key throws NumberFormatException.
            resMap.put(Long.valueOf(key), download);
        });
        return resMap;
    }
}
