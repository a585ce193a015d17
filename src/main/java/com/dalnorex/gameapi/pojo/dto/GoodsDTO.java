/*
 * Plain holder for one goods entry, with Lombok @Data accessors and equals; as the tests show,
 * cover and itemCovers hold full image URLs and are empty strings, not null, when there is no
 * thumbnail.
 */
package com.dalnorex.gameapi.pojo.dto;

import lombok.Data;

@Data
public class GoodsDTO {

    /**
     * 商品id
     */
    private Long id;

    /**
     * 商品名称
     */
    private String name;

    /**
     * 封面
     */
    private String cover;

    /**
     * 所有图片封面，逗号分隔
     */
    private String itemCovers;

    /**
     * 标签，逗号分隔
     */
    private String tags;

    /**
     * 总容量
     */
    private Integer size;

    /**
     * 价格
     */
    private Integer costNum;

    /**
     * 排名
     */
    private Integer rank;

    /**
     * 窗口识别id
     */
    private String special;
}
