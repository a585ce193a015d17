/*
 * Binds keys under the gameapi.http.pool prefix, read from configprops.properties on the
 * classpath, into HTTP connection pool settings.
 */
package com.dalnorex.gameapi.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;

@Data
@PropertySource("classpath:configprops.properties")
@ConfigurationProperties("gameapi.http.pool")
public class HttpPoolPros {

    /**
     * These fields are boxed Integers, so each stays null when its key is absent.
     */
    private Integer maxTotal;
    private Integer defaultMaxPerRoute;
    private Integer connectTimeout;
    private Integer connectionRequestTimeout;
    private Integer socketTimeout;


}
