/*
 * Holds endpoint settings as a Lombok data bean with generated accessors; entries with a single
 * value are strings, and entries with several values are lists.
 */
package com.dalnorex.gameapi.properties;

import java.util.List;

import lombok.Data;

@Data
public class ApiUrlPros {

    private String email;
    private String map;
    private List<String> friend;
    private String posting;
    private String profile;
    private String popular;
    private List<String> skin;
    private List<String> avatarSkin;
    private List<String> developer;
    private String mapImg;
    private List<String> accountNew;
    private String login;
    private String realNamePhone;
    /**
     * Nested group of business endpoint settings.
     */
    private Business business;

}
