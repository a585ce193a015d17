/*
 * Lombok-generated mutable data holder pairing ids and a name with a GameItem list and a Float
 * discount.
 */
package com.dalnorex.gameapi.pojo.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Builder relies on the all-args constructor, while the no-args one allows empty construction.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Exdata {
    private Integer aId;
    private String aName;
    private Integer pId;
    private List<GameItem> itemList;
    private Float discount;
}
