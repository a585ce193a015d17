/*
 * Holds one player's profile; the Lombok-generated equals lets tests compare a fetched profile
 * with one built in place.
 */
package com.dalnorex.gameapi.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes uin, nickName and headId in this order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UInfoDTO {
    private Long uin;
    private String nickName;
    private Integer headId;
}
