package com.dalnorex.gameapi.enums;

/**
 * {@link RestfulEnum}
 * 返回值枚举接口
 *
 */
public interface RestfulEnum {

    /**
     * getCode
     *
     * @return int
     */
    int getCode();

    /**
     * getMsg
     *
     * @return String getMsg
     */
    String getMsg();
}
