/*
 * Groups a business endpoint's URL, secrets, AES parameters and numeric API id.
 */
package com.dalnorex.gameapi.properties;

import lombok.Data;

@Data
public class Business {

    private String url;
    private String secret;
    private String aesSecret;
    private String aesVi;
    private Integer apiId;


}
