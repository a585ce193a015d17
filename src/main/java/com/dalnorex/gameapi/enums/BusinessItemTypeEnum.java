/*
 * Names the kinds of goods the business API handles, each with a numeric type code and a label,
 * and looks a type up by its code.
 */
package com.dalnorex.gameapi.enums;

import cn.hutool.core.util.ObjectUtil;

import java.util.Arrays;

/**
 * {@link BusinessItemTypeEnum}
 * 业务商品类型枚举
 *
 */
public enum BusinessItemTypeEnum {

    /**
     * 账号仓库类型
     */
    ACC(1, "账号仓库类型"),

    /**
     * avt类型
     */
    AVT(2, "avt类型"),

    /**
     * 头像框
     */
    HEAD(3, "头像框"),

    /**
     * 皮肤
     */
    SKIN(4, "皮肤"),

    /**
     * 坐骑
     */
    MOUNT(5, "坐骑"),

    /**
     * 武器装扮
     */
    WEAPON_SKIN(10, "武器装扮"),

    /**
     * 喷漆贴图
     */
    PAINTING_PIC(11, "喷漆贴图");


    private final Integer code;

    private final String message;

    BusinessItemTypeEnum(Integer code, String message) {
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
     * Codes skip 6 to 9, so valueOfCode(7), any other unknown code, or null returns null rather
     * than a constant. Matching uses a null-safe equals.
     */
    public static BusinessItemTypeEnum valueOfCode(Integer code) {
        return Arrays.stream(values())
                .filter(item -> ObjectUtil.equal(item.code, code))
                .findFirst()
                .orElse(null);
    }

}
