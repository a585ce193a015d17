/*
 * Maps error codes returned by the game to user-facing messages through the RestfulEnum code and
 * message accessors.
 */
package com.dalnorex.gameapi.enums;

/**
 * {@link ErrorMsgEnum}
 * 游戏返回错误码
 *
 */
public enum ErrorMsgEnum implements RestfulEnum {

    MAP_NOT_EXIST(1003, "当前地图不存在或已被删除"),
    MAP_JOIN_OTHER(1005, "当前地图在其他赛事中投稿"),
    MAP_IS_SELECT(1006, "当前地图已被官方精选，无法参与其他活动"),
    RESOURCE_NOT_EXIST(2099, "资源已被删除"),
    ;

    private Integer code;
    private String msg;

    ErrorMsgEnum(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int getCode() {
        // Unboxes the stored Integer; every constant passes a literal, so it is never null here.
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
