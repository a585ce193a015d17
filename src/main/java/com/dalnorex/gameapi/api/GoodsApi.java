/*
 * Reads and updates goods records on a remote game service over HTTP, using the inherited
 * restTemplate and URL helpers. Every read goes through getGoodsBatch, which prefixes bare ids
 * with the caller's uin, calls the detail endpoint and throws unless ret is "0". The public
 * methods then walk the returned data array and turn each entry that carries an id into a GoodsDTO
 * through createGoodDTO and its cover, tag and size helpers. getGoodsList first fetches the user's
 * id list from a separate list endpoint. The special setters read the current special value before
 * sending a change, so each write costs one detail call plus one update call.
 */
package com.dalnorex.gameapi.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.consts.GameApiConst;
import com.dalnorex.gameapi.enums.ErrorMsgEnum;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.GoodsDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 作品相关
 *
 */
@GameApi(value = "goodApi")
public class GoodsApi extends AbstractApi {

    private final static Logger log = LoggerFactory.getLogger(GoodsApi.class);
    /**
     * Action label put into error messages for every detail and list read, not only for the list
     * call.
     */
    private static final String ACT_GET_GOODS_LIST = "获取商品列表";
    private static final String ACT_SET_GOODS_SPECIAL = "设置商品参数状态";

    /**
     * 批量获取产品下载数
     *
     * @param uin    用户id
     * @param ids 商品id列表
     * @return 商品id与下载数对应关系
     */
    public Map<Long, Long> getGoodsDownloads(Long uin, List<String> ids) throws GameApiException {
        // Failures in getGoodsBatch propagate as GameApiException; an empty ids list yields an
        // empty JSONObject, whose missing data array falls to the empty-map branch below.
        JSONObject maps = getGoodsBatch(uin, ids);
        JSONArray dataArr = maps.getJSONArray("data");
        if (dataArr == null || dataArr.isEmpty()){
            return new HashMap<>();
        }
        Map<Long, Long> resMap = new HashMap<>();
        for (int i = 0; i < dataArr.size(); i++) {
            JSONObject goods = dataArr.getJSONObject(i);
            // Entries without an id are skipped, and a missing d1 count is stored as 0, so an
            // entry {id:7} maps 7 to 0.
            if (goods.get("id") != null) {
                Long d1 = goods.getLong("d1");
                resMap.put(goods.getLong("id"), d1==null?0:d1);
            }
        }
        return resMap;
    }

    /**
     * 获取单个商品信息
     *
     * @param goodsId 商品id
     * @return 商品信息
     */
    public GoodsDTO getGoods(Long uin, String goodsId) {
        GoodsDTO result = null;
        // Unlike the other reads, any failure here, including GameApiException or a parse error,
        // is logged and becomes a null result instead of propagating.
        try {
            JSONObject maps = getGoodsBatch(uin, Collections.singletonList(goodsId));
            JSONArray goodsMapList = maps.getJSONArray("data");
            if (goodsMapList == null || goodsMapList.isEmpty()) return null;
            // Only the first entry is used, since exactly one id was requested; an entry without
            // an id also yields null.
            JSONObject goodsMap = goodsMapList.getJSONObject(0);
            if (goodsMap.get("id") != null) {
                result = createGoodDTO(goodsMap);
            }
        } catch (Exception e) {
            log.error("GoodsApi.getGoods error, uin:{}, goodsId: {}, msg:{}", uin, goodsId, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 获取商品列表
     * @param uin     用户id
     * @param special 窗口识别id
     * @return 开放作品列表
     * @throws GameApiException errMsg
     */
    public List<GoodsDTO> getGoodsList(Long uin, String special) throws GameApiException {
        // Two remote calls are made: the id list for uin, then one batch detail call for all of
        // those ids.
        List<String> goodsIds = getGoodsIds(uin);
        if (goodsIds.isEmpty()) {
            return new ArrayList<>();
        }
        JSONObject maps = getGoodsBatch(uin, goodsIds);

        JSONArray goodsMapList = maps.getJSONArray("data");
        if (goodsMapList == null||goodsMapList.isEmpty()) {
            return new ArrayList<>();
        }
        List<GoodsDTO> result = new LinkedList<>();
        JSONObject goodsMap;
        for (int i = 0; i < goodsMapList.size(); i++) {
            goodsMap = goodsMapList.getJSONObject(i);
            // Filter rule: an entry with no special is kept, as is one whose special equals the
            // argument. With special "w1", entries tagged "w1" or untagged pass and "w2" is
            // dropped; a null argument keeps only untagged entries.
            if (goodsMap.get("id") != null) {
                // 判断商品是否是公开投稿的
                if (goodsMap.get("special")==null || goodsMap.getString("special").equals(special)){
                    result.add(createGoodDTO(goodsMap));
                }
            }
        }
        return result;
    }


    /**
     * 批量获取商品信息
     *
     * @param idList 商品id列表
     * @return 商品信息
     */
    private JSONObject getGoodsBatch(Long uin, List<String> idList) throws GameApiException {
        // An empty list returns an empty JSONObject without a remote call, so callers see no data
        // array.
        if (idList.isEmpty()) {
            log.error("GoodsApi.getGoodsBatch 入参 idList 为 null");
            return new JSONObject();
        }

        StringJoiner stringJoiner = new StringJoiner(",");
        // Ids that already contain an underscore are passed as they are, and the others get the
        // uin prefix, so with uin 42 the list ["5", "9_3"] becomes "42_5,9_3".
        for (Object obj : idList) {
            if (obj.toString().contains("_")){
                stringJoiner.add(obj.toString());
            } else {
                stringJoiner.add(uin.toString() + "_" + obj);
            }
        }

        // json and all are flags set to 1; the same map fills the URL template built by getUrl and
        // the variables passed to getForObject.
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("json", 1);
        uriVariables.put("all", 1);
        uriVariables.put("uin", uin);
        uriVariables.put("list", stringJoiner.toString());
        String url = this.getUrl(apiUrlPros.getMap(), GameApiConst.GOODS_DETAIL, uriVariables);
        String resultStr = restTemplate.getForObject(url, String.class, uriVariables);

        // A null body and a ret other than "0" both become GameApiException after the full URL is
        // logged.
        if (resultStr == null) {
            log.error("GoodsApi.getGoodsBatch resultStr == null, url:{}", this.getCompleteUrl(apiUrlPros.getMap(), GameApiConst.GOODS_DETAIL, uriVariables));
            throw new GameApiException(getErrorMsgCauseNull(uin, ACT_GET_GOODS_LIST));
        }

        JSONObject result = JSONObject.parseObject(resultStr);
        // ret is compared as a string, so a numeric 0 in the JSON also passes, while a missing ret
        // fails.
        if (!"0".equals(result.getString("ret"))) {
            log.error("GoodsApi.getGoodsBatch ret != 0, url:{}", this.getCompleteUrl(apiUrlPros.getMap(), GameApiConst.GOODS_DETAIL, uriVariables));
            log.error("GoodsApi.getGoodsBatch ret != 0, result:{}", result);
            throw new GameApiException(getErrorMsg(uin, ACT_GET_GOODS_LIST, "调用接口异常"));
        }

        return result;
    }

    /**
     * 组合id与对象
     *
     * @param goodsMap 商品信息Map
     * @return GoodsDTO
     */
    private GoodsDTO createGoodDTO(JSONObject goodsMap) {
        // Fields are read straight from the entry: thumb, list_detail and name must be present for
        // the helpers and toString calls, and costNum and rank are cast to Integer, so they must
        // be integers or absent.
        GoodsDTO goodsDTO = new GoodsDTO();
        goodsDTO.setCover(getGoodsCover(goodsMap.getJSONObject("thumb")));
        goodsDTO.setTags(getTags(goodsMap));
        goodsDTO.setSize(getGoodSizeTotal(goodsMap.getJSONArray("list_detail")));
        goodsDTO.setId(Long.valueOf(goodsMap.get("id").toString()));
        goodsDTO.setName(goodsMap.get("name").toString());
        goodsDTO.setCostNum((Integer) goodsMap.get("costNum"));
        goodsDTO.setRank((Integer) goodsMap.get("rank"));
        goodsDTO.setItemCovers(getGoodsItemCovers(goodsMap.getJSONObject("thumb")));
        // special is copied only when present and is left unset on the DTO otherwise.
        if (goodsMap.get("special") != null) {
            goodsDTO.setSpecial(goodsMap.getString("special"));
        }
        return goodsDTO;
    }

    /**
     * 获取商品封面
     *
     * @param map 商品封面信息map
     * @return 封面路径
     */
    private String getGoodsCover(Map<String, Object> map) {
        // Only the first md5 is used for the cover; with no md5_list, or an empty one, the cover
        // is the empty string and node and dir are not read.
        List<String> md5List = (List<String>) map.getOrDefault("md5_list", new ArrayList<String>());
        if (md5List.isEmpty()) {
            return "";
        }
        String md5 = md5List.get(0);
        return getCover(map.get("node").toString(), map.get("dir").toString(), md5);
    }

    /**
     * 获取作品标签
     *
     * @param map 商品信息Map
     * @return String
     */
    private String getTags(JSONObject map) {
        // Joins the non-zero bq1, bq2 and bq3 values in that order, so bq1=3, bq2=0, bq3=8 gives
        // "3,8"; the trailing comma is removed at the end.
        StringBuilder sb = new StringBuilder();
        if (map.get("bq1") != null && !"0".equals(map.getString("bq1"))) {
            sb.append(map.get("bq1")).append(",");
        }
        if (map.get("bq2") != null && !"0".equals(map.getString("bq2"))) {
            sb.append(map.get("bq2")).append(",");
        }
        if (map.get("bq3") != null && !"0".equals(map.getString("bq3"))) {
            sb.append(map.get("bq3")).append(",");
        }
        if (sb.length() == 0) {
            return "";
        }
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * 获取商品总容量
     *
     * @param goodsItems 商品信息明细数组
     * @return Integer
     */
    private Integer getGoodSizeTotal(JSONArray goodsItems) {
        // Sums size over all list_detail entries and skips those without one, so sizes 10, missing
        // and 5 give 15.
        Integer total = 0;
        JSONObject map;
        for (int i = 0; i < goodsItems.size(); i++) {
            map = goodsItems.getJSONObject(i);
            if (map.get("size") != null) {
                total += map.getInteger("size");
            }
        }
        return total;
    }

    /**
     * 获取商品的所有图片封面路径
     *
     * @param thumbMap 封面信息Map
     * @return 封面字符串
     */
    private String getGoodsItemCovers(Map<String, Object> thumbMap) {
        // node and dir are required here even when md5_list is empty, unlike in getGoodsCover.
        String node = thumbMap.get("node").toString();
        String dir = thumbMap.get("dir").toString();

        List<String> md5List = (List<String>) thumbMap.getOrDefault("md5_list", new ArrayList<String>());
        StringBuilder sb = new StringBuilder();
        // Builds one cover path per md5 with getCover and joins them with commas, so two md5s give
        // "p1,p2".
        for (String md5 : md5List) {
            sb.append(getCover(node, dir, md5));
            sb.append(",");
        }
        if (sb.length() == 0) {
            return "";
        }
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * 获取商品id列表
     *
     * @param uin 用户id
     */
    private List<String> getGoodsIds(Long uin) throws GameApiException {
        // Fetches the user's goods ids from the list endpoint; a null body or a missing or non-"0"
        // ret throws GameApiException with the raw body in the message.
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("json", 1);
        uriVariables.put("uin", uin);
        String urlStr = this.getUrl(apiUrlPros.getMap(), GameApiConst.GOODS_LIST, uriVariables);
        String mapResult = restTemplate.getForObject(urlStr, String.class, uriVariables);

        JSONObject maps;
        if (mapResult == null) {
            log.error("GoodsApi.getGoodsIds result is null, url: {}", this.getCompleteUrl(apiUrlPros.getMap(), GameApiConst.GOODS_LIST, uriVariables));
            throw new GameApiException(getErrorMsgCauseNull(uin, ACT_GET_GOODS_LIST));
        }
        maps = JSONObject.parseObject(mapResult);

        if (maps.get("ret") == null || !"0".equals(maps.getString("ret"))) {
            log.error("GoodsApi.getGoodsIds ret != 0, url: {}", this.getCompleteUrl(apiUrlPros.getMap(), GameApiConst.GOODS_LIST, uriVariables));
            log.error("GoodsApi.getGoodsIds ret != 0, result: {}", mapResult);
            throw new GameApiException(getErrorMsg(uin, ACT_GET_GOODS_LIST, mapResult));
        }

        // 状态码正确
        if (maps.getString("data").startsWith("[")) {
            // A data array is returned with its elements as parsed, under an unchecked cast, with
            // no conversion to String.
            return (List<String>) maps.getObject("data", List.class);
        } else {
            JSONObject data = maps.getJSONObject("data");
            // An empty or missing data object means the user has no goods.
            if (data == null || data.isEmpty()) {
                return new ArrayList<>();
            } else {
                return maps.getJSONArray("data").toJavaList(String.class);
            }
        }
    }

    /**
     * 设置作品位置 公开时调用
     *
     * @param uin     用户id
     * @param goodsId 作品id
     * @param special 窗口识别id
     * @throws GameApiException 基本异常
     */
    public void setGoodsSpecial(Long uin, Long goodsId, String special) throws GameApiException {
        // Delegates with cancel set to false; the shared method reads the current special before
        // writing.
        this.setGoodsSpecial(uin, goodsId, special, false);
    }

    /**
     * 取消设置作品位置 取消公开时调用
     *
     * @param uin     用户id
     * @param goodsId 作品id
     * @throws GameApiException  基本异常
     */
    public void cancelGoodsSpecial(Long uin, Long goodsId) throws GameApiException {
        // Delegates with cancel set to true; the special argument is not used on that path, and
        // "0" is sent instead.
        this.setGoodsSpecial(uin, goodsId, null, true);
    }

    /**
     * 设置作品位置
     *
     * @param uin     用户id
     * @param goodsId 作品id
     * @param special 窗口识别id
     * @param cancel  true为取消设置
     * @throws GameApiException 基本异常
     */
     private void setGoodsSpecial(Long uin, Long goodsId, String special, Boolean cancel) throws GameApiException {
        // Reads the current record first; if the record is missing, RESOURCE_NOT_EXIST is thrown.
        JSONObject goods = getGoodsBatch(uin, Collections.singletonList(goodsId.toString()));
        JSONArray goodsList = goods.getJSONArray("data");
        if (goodsList == null || goodsList.isEmpty()) {
            throw new GameApiException(ErrorMsgEnum.RESOURCE_NOT_EXIST.getMsg());
        }

        JSONObject data = goodsList.getJSONObject(0);
        String oldSpecial = data.getString("special");
        // No-op cases are cancelling when no special is set and setting the same value again, so
        // setting "w1" over "w1" returns without an update call.
        if (cancel && oldSpecial == null){
            return;
        }

        if (!cancel && Objects.equals(special, oldSpecial)){
            return;
        }

        // Setting a new value while another is present is refused, so a special must be cancelled
        // before the goods can move to a different one.
        if (oldSpecial != null && !cancel){
            throw new GameApiException(String.format("该作品已在 [%s] 中投稿", data.getString("special")));
        }

        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("json", 1);
        uriVariables.put("op_uin", uin);
        // The update endpoint takes the combined uin_goodsId key, which is built here because this
        // call does not go through getGoodsBatch.
        uriVariables.put("uin_goods_id", uin + "_" + goodsId);
        if (cancel){
            // Cancelling writes "0" as the special value.
            uriVariables.put("special", "0");
        } else {
            uriVariables.put("special", special);
        }
        String urlStr = this.getUrl(apiUrlPros.getMap(), GameApiConst.SET_GOODS_SPECIAL, uriVariables);
        String mapResult = restTemplate.getForObject(urlStr, String.class, uriVariables);
        JSONObject maps;
        // A null body returns without error, so only a parsed body whose ret is missing or not "0"
        // raises GameApiException.
        if (mapResult == null) {
            return;
        }

        maps = JSONObject.parseObject(mapResult);
        if (maps.get("ret") != null && "0".equals(maps.getString("ret"))) {
            return;
        }
        log.error("GoodsApi.setGoodsSpecial ret != 0, url: {}", this.getCompleteUrl(apiUrlPros.getMap(), GameApiConst.SET_GOODS_SPECIAL, uriVariables));
        log.error("GoodsApi.setGoodsSpecial ret != 0, result: {}", mapResult);
        throw new GameApiException(getErrorMsg(uin, ACT_SET_GOODS_SPECIAL, mapResult));

    }

}
