/*
 * Plain holder for one map as the APIs return it; Lombok @Data supplies getters, setters, equals,
 * hashCode and toString.
 */
package com.dalnorex.gameapi.pojo.dto;

import lombok.Data;

@Data
public class GameMapDTO {

    /**
     * 地图id
     */
    private Long id;

    /**
     * 地图名称
     */
    private String name;

    /**
     * 封面
     */
    private String cover;

    /**
     * 作者uin
     */
    private Integer uid;

    /**
     * 作者昵称
     */
    private String nickName;
}
