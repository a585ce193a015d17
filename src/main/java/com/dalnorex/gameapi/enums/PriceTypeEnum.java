/*
 * Lists the currencies or pricing modes an item can be priced in, each with a numeric code, and
 * resolves a code to one of them.
 */
package com.dalnorex.gameapi.enums;

import cn.hutool.core.util.ObjectUtil;

/**
 * {@link PriceTypeEnum}
 * 定价规则
 *
 */
public enum PriceTypeEnum {
    // 迷你币
    MINI_COIN(10002, "迷你币"),

    // 迷你点
    MINI_POINT(10009, "迷你点"),

    // 迷你豆
    MINI_BEAN(10000, "迷你豆"),

    // 人民币
    RMB(99998, "人民币"),

    // 免费
    FREE(99999, "免费");

    private final Integer code;

    private final String explain;

    PriceTypeEnum(Integer code, String explain) {
        this.code = code;
        this.explain = explain;
    }

    public Integer getCode() {
        return code;
    }

    public String getExplain() {
        return explain;
    }

    public static PriceTypeEnum valueOfCode(Integer code) {
        for (PriceTypeEnum location : values()) {
            if (ObjectUtil.equal(location.getCode(), code)) {
                return location;
            }
        }
        // Any unmatched or null code falls back to MINI_COIN instead of null. So
        // valueOfCode(12345) yields MINI_COIN, and callers cannot tell an unknown code from a real
        // one.
        return PriceTypeEnum.MINI_COIN;
    }
}
