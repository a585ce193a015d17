/*
 * Wraps the business platform's activity-order endpoints: an ownership/qualification check, then
 * order creation, fee deduction and item delivery. Each call puts its parameters in a JSONObject,
 * encrypts that JSON text with aes128CbcEncrypt into the single "data" field of the body, and
 * sends it for the given uin. Replies are parsed as JSON and judged by their "result" code against
 * BusinessApiResultEnum. A purchase runs createOrder, then orderPay with the returned
 * BusinessOrder, then deliverItem; the class keeps no state between these calls, so the caller
 * must carry the order through them.
 */
package com.dalnorex.gameapi.api;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.enums.BusinessApiResultEnum;
import com.dalnorex.gameapi.enums.PriceTypeEnum;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.BusinessOrder;
import com.dalnorex.gameapi.pojo.dto.GameItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * 商业化接口对接：活动订单的创建、支付与发货
 *
 */
@GameApi
public class BusinessApi extends AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(BusinessApi.class);

    /**
     * Key of the status code in the replies read here; its value is compared with
     * BusinessApiResultEnum codes.
     */
    private static final String API_RESPONSE_RESULT = "result";

    /**
     * Returns true only when the check, asked in "any one" mode (conditionId 0), answers with the
     * NEED_ROLE code. An empty list returns false without a request, and an unparsable reply (an
     * empty JSONObject, so no result) also gives false.
     */
    public boolean checkItemIfAnyoneOwn(Long uin, List<GameItem> itemIdList) throws GameApiException {
        if (ObjectUtil.isEmpty(itemIdList)) {
            return false;
        }
        JSONObject resultObject = checkItemIfOwn(uin, itemIdList, true);
        if (ObjectUtil.isNotNull(resultObject)) {
            return ObjectUtil.equal(resultObject.getInteger(API_RESPONSE_RESULT), BusinessApiResultEnum.NEED_ROLE.getCode());
        }
        return false;
    }

    /**
     * Maps each returned itemId to whether its "msg" is exactly "已拥有". Items missing from the
     * response are missing from the map, and a repeated itemId keeps the last entry. An empty list
     * returns an empty map without sending a request, and an empty response an empty map.
     */
    public Map<Integer, Boolean> getAllItemOwnStatus(Long uin, List<GameItem> itemIdList) throws GameApiException {
        Map<Integer, Boolean> ownMap = new HashMap<>();
        if (ObjectUtil.isEmpty(itemIdList)) {
            return ownMap;
        }
        JSONObject resultObject = checkItemIfOwn(uin, itemIdList, false);
        // A reply without "data" leaves dataArr null, so the map stays empty.
        JSONArray dataArr = ObjectUtil.isNotNull(resultObject) ? resultObject.getJSONArray("data") : null;
        if (ObjectUtil.isNotEmpty(dataArr)) {
            for (int i = 0; i < dataArr.size(); i++) {
                JSONObject object = dataArr.getJSONObject(i);
                ownMap.put(object.getInteger("itemId"),
                        ObjectUtil.equal(object.getString("msg"), "已拥有"));
            }
        }
        return ownMap;
    }

    /**
     * Shared request for both ownership queries: ifOwnAnyone true sends conditionId 0, false sends
     * 1, with the item list serialized as a JSON string inside the encrypted payload. Unlike the
     * order calls, it posts directly through restTemplate with empty headers instead of
     * sendBusinessRequest. A reply that fails to parse is logged and becomes an empty JSONObject;
     * any other failure, transport errors included, is logged with URL, params and body and
     * rethrown as GameApiException.
     */
    private JSONObject checkItemIfOwn(Long uin, List<GameItem> itemIdList, Boolean ifOwnAnyone) throws GameApiException {
        JSONObject postParam = new JSONObject();
        postParam.put("conditionList", JSONArray.toJSONString(itemIdList));
        postParam.put("conditionId", ifOwnAnyone ? 0 : 1);

        JSONObject body = new JSONObject();
        body.put("data", aes128CbcEncrypt(postParam.toJSONString()));
        HttpEntity<String> request = new HttpEntity<>(body.toJSONString(), new HttpHeaders());
        String requestUrl = getBusinessApiUrl("check_activity_purchase_qualification", uin);
        // Initialized before the try because the JSONException handler logs it, and Java requires
        // it to be definitely assigned there.
        String result = "";
        try {
            result = restTemplate.postForObject(requestUrl, request, String.class);
            return JSONObject.parseObject(result);
        } catch (JSONException jsonException) {
            log.error("【actions: checkItemIfOwn】 parseObject fail, result: {}", result);
            return new JSONObject();
        } catch (Exception exception) {
            log.error("【actions: checkItemIfOwn】request fail, URL: {}", requestUrl);
            log.error("【actions: checkItemIfOwn】request fail, param: {}", postParam);
            log.error("【actions: checkItemIfOwn】request fail, body: {}", body);
            log.error("【actions: checkItemIfOwn】request fail, errorMsg: {}", exception.getMessage());
            throw new GameApiException("request fail");
        }
    }

    /**
     * 创建活动订单
     *
     * @param uin     用户uin
     * @param price   需要消耗的价格
     * @param ifSendByEmail 是否用邮件发货
     * @return 平台返回的订单信息
     * @throws GameApiException 接口返回的处理失败信息
     */
    public BusinessOrder createOrder(Long uin, Integer price, PriceTypeEnum priceType, List<GameItem> itemList, Boolean ifSendByEmail) throws GameApiException {
        JSONObject postParam = new JSONObject();
        postParam.put("itemList", JSONArray.toJSONString(itemList));
        // orderId is the current time in whole seconds, so calls made within the same second send
        // the same orderId.
        postParam.put("orderId", DateUtil.currentSeconds());
        postParam.put("payType", priceType.getCode());
        postParam.put("payPrice", price);
        postParam.put("validate", 0);
        // sendmail is 1 when ifSendByEmail is true, otherwise 0.
        postParam.put("sendmail", ifSendByEmail ? 1 : 0);
        postParam.put("immediate", JSONArray.toJSONString(itemList));

        JSONObject body = new JSONObject();
        body.put("data", aes128CbcEncrypt(postParam.toJSONString()));

        String bodyString = body.toJSONString();
        String result = sendBusinessRequest("create_activity_order", uin, bodyString);

        JSONObject resultObj;
        try {
            // An unparsable reply throws with the generic FAIL message, not the raw text.
            resultObj = JSONObject.parseObject(result);
        } catch (JSONException jsonException) {
            log.error("【actions: createOrder】 JSONObject.parseObject fail, result: {}", result);
            throw new GameApiException(BusinessApiResultEnum.FAIL.getMessage());
        }

        // On SUCCESS the "preOrderInfo" object is mapped to BusinessOrder and returned. Any other
        // code is logged and the raw reply becomes the exception message, so a failed order never
        // returns normally.
        if (ObjectUtil.equal(resultObj.getInteger(API_RESPONSE_RESULT), BusinessApiResultEnum.SUCCESS.getCode())) {
            return resultObj.getObject("preOrderInfo", BusinessOrder.class);
        } else {
            log.error("【创建订单失败】 uin:{}, result: {}", uin, result);
        }
        throw new GameApiException(result);
    }

    /**
     * 对创建的活动订单进行支付
     *
     * @param uin     用户uin
     * @param payUin  扣费用户uin
     * @param orderInfo   订单信息
     * @return 是否支付成功
     */
    public boolean orderPay(Long uin, Long payUin, Integer price, PriceTypeEnum priceType, BusinessOrder orderInfo) throws GameApiException {
        // A null order throws before any request is built; otherwise checkForOrder runs on it
        // first.
        if (ObjectUtil.isNotNull(orderInfo)) {
            orderInfo.checkForOrder();
        } else {
            throw new GameApiException("参数错误，订单信息不能为空");
        }
        JSONObject postParam = new JSONObject();
        postParam.put("orderId", orderInfo.getGameOrderId());
        postParam.put("payPrice", price);
        postParam.put("payType", priceType.getCode());
        // feeUin is sent only when a separate paying uin is given; when payUin is null it is left
        // out of the payload.
        if (ObjectUtil.isNotNull(payUin)) {
            postParam.put("feeUin", payUin);
        }

        JSONObject body = new JSONObject();
        body.put("data", aes128CbcEncrypt(postParam.toJSONString()));

        String bodyString = body.toJSONString();
        String result = sendBusinessRequest("fee_deduction", uin, bodyString);

        JSONObject resultObj;
        try {
            resultObj = JSONObject.parseObject(result);
        } catch (JSONException jsonException) {
            log.error("【actions: orderPay】 JSONObject.parseObject fail, result: {}", result);
            throw new GameApiException(BusinessApiResultEnum.FAIL.getMessage());
        }
        // A non-success code returns false instead of throwing, unlike createOrder; only an
        // unparsable reply throws here.
        boolean ifSuccess = ObjectUtil.equal(resultObj.getInteger(API_RESPONSE_RESULT), BusinessApiResultEnum.SUCCESS.getCode());
        if (!ifSuccess) {
            log.error("【订单发货失败】 uin:{}, param: {}, result: {}", uin, postParam, result);
        }
        return ifSuccess;
    }

    /**
     * 对支付成功的订单进行发货
     *
     * @param uin     用户uin
     * @param orderInfo   订单信息，包含回传的扩展数据
     * @return 是否发货成功
     */
    public boolean deliverItem(Long uin, BusinessOrder orderInfo) throws GameApiException {

        // Same guard as orderPay, but using checkForDeliverItem.
        if (ObjectUtil.isNotNull(orderInfo)) {
            orderInfo.checkForDeliverItem();
        } else {
            throw new GameApiException("参数错误，订单信息不能为空");
        }

        JSONObject postParam = new JSONObject();
        postParam.put("orderId", orderInfo.getGameOrderId());
        // extData is passed back as stored on the order.
        postParam.put("extData", orderInfo.getExtData());

        JSONObject body = new JSONObject();
        body.put("data", aes128CbcEncrypt(postParam.toJSONString()));

        String bodyString = body.toJSONString();
        String result = sendBusinessRequest("activity_send_order", uin, bodyString);

        JSONObject resultObj;
        try {
            resultObj = JSONObject.parseObject(result);
        } catch (JSONException jsonException) {
            log.error("【actions: deliverItem】 JSONObject.parseObject fail, result: {}", result);
            throw new GameApiException(BusinessApiResultEnum.FAIL.getMessage());
        }
        // Same outcome rule as orderPay: false on any code other than SUCCESS, an exception only
        // for an unparsable reply.
        boolean ifSuccess = ObjectUtil.equal(resultObj.getInteger(API_RESPONSE_RESULT), BusinessApiResultEnum.SUCCESS.getCode());
        if (!ifSuccess) {
            log.error("【订单发货失败】 uin:{}, param: {}, result: {}", uin, postParam, result);
        }
        return ifSuccess;
    }
}
