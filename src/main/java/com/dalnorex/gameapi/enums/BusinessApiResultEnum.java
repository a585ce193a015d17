/*
 * Lists the result codes the business API reports, each pairing a numeric code with a Chinese
 * message, and maps a code back to its constant.
 */
package com.dalnorex.gameapi.enums;

import cn.hutool.core.util.ObjectUtil;

import java.util.Arrays;

/**
 * {@link BusinessApiResultEnum}
 * Api结果枚举
 *
 */
public enum BusinessApiResultEnum {

    /**
     * 成功
     */
    SUCCESS(1, "成功"),

    /**
     * 失败
     */
    FAIL(2, "请求失败"),

    /**
     * 参数异常
     */
    PARAM_ERROR(100000, "参数异常"),

    /**
     * 网络异常
     */
    NETWORK_ERROR(100001, "网络异常"),

    /**
     * 密钥异常
     */
    SECRET_ERROR(100002, "密钥异常"),

    /**
     * 配置异常
     */
    CONFIG_ERROR(100003, "配置异常"),

    /**
     * IP白名单不存在
     */
    IP_NEED_AUTH(100004, "IP白名单不存在"),

    /**
     * 活动ID白名单不存在
     */
    ACTIVITY_ID_NOT_EXISTS(100005, "活动ID白名单不存在"),

    /**
     * 活动ID黑名单存在
     */
    IP_LIMIT(100006, "活动ID黑名单存在"),

    /**
     * 商品信息不存在
     */
    GOODS_NOT_EXISTS(100007, "商品信息不存在"),

    /**
     * 无购买资格
     */
    NEED_ROLE(100008, "无购买资格"),

    /**
     * 已经拥有该装扮
     */
    ALREADY_HAVE(1000081, "已经拥有该装扮"),

    /**
     * 发货失败请重发
     */
    SEND_FAIL(100009, "发货失败请重发"),

    /**
     * 扣费失败
     */
    PAY_FAIL(100010, "扣费失败"),

    /**
     * 未支付
     */
    UN_PAY(100011, "未支付"),

    /**
     * 重复支付
     */
    PAY_REPEAT(100012, "重复支付"),

    /**
     * 玩家迷你号信息不存在
     */
    UIN_MESSAGE_NOT_EXISTS(100013, "玩家迷你号信息不存在");

    /**
     * Every constant has a distinct code, so the first match in valueOfCode is the only match.
     */
    private final Integer code;

    private final String message;

    BusinessApiResultEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Scans the constants in declaration order with a null-safe equals, so boxed values outside
     * the Integer cache still match. valueOfCode(100002) gives SECRET_ERROR. An unknown code such
     * as 3, or null, returns null, which callers must check.
     */
    public static BusinessApiResultEnum valueOfCode(Integer code) {
        return Arrays.stream(values())
                .filter(item -> ObjectUtil.equal(item.code, code))
                .findFirst()
                .orElse(null);
    }
}
