/*
 * Order identifiers and pass-through data sent to a game, with checks that throw GameApiException
 * when a required field is null; the delivery check runs the order check first.
 */
package com.dalnorex.gameapi.pojo.dto;

import cn.hutool.core.util.ObjectUtil;

import com.dalnorex.gameapi.exception.GameApiException;

import lombok.Data;

@Data
public class BusinessOrder {

    /**
     * 业务订单号
     */
    private String orderId;

    /**
     * 游戏返回的订单号
     */
    private String gameOrderId;

    /**
     * 透传参数
     */
    private String extData;


    public void checkForOrder() throws GameApiException {
        // Only null fails here, so an empty order id still passes.
        if (ObjectUtil.isNull(getOrderId())) {
            throw new GameApiException("订单号不能为空");
        }

    }

    public void checkForDeliverItem() throws GameApiException {
        checkForOrder();
        if (ObjectUtil.isNull(getExtData())) {
            throw new GameApiException("参数错误，extData透传参数不能为空");
        }

    }
}
