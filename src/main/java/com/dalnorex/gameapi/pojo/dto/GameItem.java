/*
 * Game item data with factories for a zero-priced free item, a bare item holding only ids and type
 * for checks, and a batch step that spreads a total price over a list in place.
 */
package com.dalnorex.gameapi.pojo.dto;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dalnorex.gameapi.enums.BusinessItemTypeEnum;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class GameItem {

    /**
     * 物品id
     */
    private Integer id;

    /**
     * 物品id
     */
    private Integer itemId;

    /**
     * 物品名称
     */
    private String itemName;

    /**
     * 物品数量
     */
    private Integer itemNum;
    /**
     * 物品类型
     */
    private Integer itemType;

    /**
     * 物品价值，游戏币数量
     */
    private Float itemPrice;

    /**
     * Stores the enum's code so the field keeps its numeric form; a null enum throws.
     */
    public void setItemType(BusinessItemTypeEnum businessItemType) {
        this.itemType = businessItemType.getCode();
    }

    public static GameItem freeItem(Integer itemId, String itemName, Integer itemNum, Integer itemType) {
        return GameItem.builder()
                .id(null)
                .itemId(itemId)
                .itemName(itemName)
                .itemNum(itemNum)
                .itemType(itemType)
                .itemPrice(0F)
                .build();
    }

    /**
     * Name, count and price stay null.
     */
    public static GameItem itemForCheck(Integer id, Integer itemId, Integer itemType) {
        return GameItem.builder()
                .id(id)
                .itemId(itemId)
                .itemType(itemType)
                .build();
    }


    public static List<GameItem> unFreeItem(List<GameItem> gameItems, Float totalPrice) {
        if (ObjectUtil.isEmpty(gameItems)) {
            return new ArrayList<>();
        }
        // A null total falls back to 1.
        float avgPrice = ObjectUtil.defaultIfNull(totalPrice, 1f);
        // Only several items with a positive total are split, e.g. 10 over 3 items gives 3.33
        // each, rounded half up to two places; otherwise each item gets the whole total.
        if (gameItems.size() > 1 && avgPrice > 0) {
            avgPrice = (float) NumberUtil.div(avgPrice, gameItems.size(), 2, RoundingMode.HALF_UP);
        }
        final float finalAvgPrice = avgPrice;
        // Prices are set on the caller's own objects, and that same list is returned.
        gameItems.forEach(gameItem -> gameItem.setItemPrice(finalAvgPrice));
        return gameItems;

    }
}
