/*
 * Builds the pooled Apache HttpClient that game API calls go through, then wraps it: httpClient
 * feeds clientHttpRequestFactory, which feeds restTemplate. Each of the three is injected by type.
 * Each is skipped when a bean with its name already exists, so an application can supply its own.
 * Pool sizes and timeouts come from the bound HttpPoolPros. A primary fastjson SerializeConfig
 * writes field names in snake case.
 */
package com.dalnorex.gameapi.configuration;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.dalnorex.gameapi.conditional.ConditionalOnPropertyNotEmpty;
import com.dalnorex.gameapi.consts.GameApiConst;
import com.dalnorex.gameapi.properties.HttpPoolPros;

import javax.annotation.Resource;

import lombok.Data;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * {@link HttpPoolAutoConfiguration}
 * HttpPool自动配置
 *
 */
@Data
@Configuration
@ConditionalOnPropertyNotEmpty(GameApiConst.CONDITION_ACTIVE_NAME)
@EnableConfigurationProperties(HttpPoolPros.class)
public class HttpPoolAutoConfiguration {

    @Resource
    private HttpPoolPros httpPoolPros;

    /**
     * 游戏api蛇形字符串策略配置器
     *
     * @return SerializeConfig
     */
    @Bean
    @Primary
    @Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
    public SerializeConfig gameApiSnakeCaseSerializeConfig() {
        // @Primary makes this the instance chosen when several SerializeConfig beans match by
        // type. With SnakeCase, a field such as userId is written as user_id.
        SerializeConfig config = new SerializeConfig();
        // 字段名序列化为蛇形命名
        config.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
        return config;
    }

    /**
     * RestTemplate
     *
     * @param gameApiHttpRequestFactory gameApiHttpRequestFactory
     * @return RestTemplate
     */
    @Bean
    @ConditionalOnMissingBean(name = "restTemplate")
    public RestTemplate restTemplate(ClientHttpRequestFactory gameApiHttpRequestFactory) {
        // The parameter name differs from the factory's bean name, so injection relies on a single
        // ClientHttpRequestFactory being present or marked primary.
        return new RestTemplate(gameApiHttpRequestFactory);
    }

    /**
     * ClientHttpRequestFactory
     *
     * @param gameApiHttpClient gameApiHttpClient
     * @return ClientHttpRequestFactory
     */
    @Bean
    @ConditionalOnMissingBean(name = "clientHttpRequestFactory")
    public ClientHttpRequestFactory clientHttpRequestFactory(HttpClient gameApiHttpClient) {
        return new HttpComponentsClientHttpRequestFactory(gameApiHttpClient);
    }

    /**
     * 使用 apache  httpcomponent 进行http请求
     *
     * @return HttpClient
     */
    @Bean
    @ConditionalOnMissingBean(name = "httpClient")
    public HttpClient httpClient() {
        // Only the http and https schemes are registered, so a URL with any other scheme fails.
        // https uses the default SSL trust settings.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build();

        // 创建连接管理器
        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(registry);
        // 连接池最大连接数
        poolingHttpClientConnectionManager.setMaxTotal(httpPoolPros.getMaxTotal());
        // 每个路由的最大连接数
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(httpPoolPros.getDefaultMaxPerRoute());

        // 配置请求信息
        RequestConfig requestConfig = RequestConfig.custom()
                // 服务器返回数据(response)的时间，超时抛出read timeout
                .setSocketTimeout(httpPoolPros.getSocketTimeout())
                // 从连接池中获取连接的超时时间
                .setConnectionRequestTimeout(httpPoolPros.getConnectionRequestTimeout())
                // 建立连接的超时时间，超时抛出connect timeout
                .setConnectTimeout(httpPoolPros.getConnectTimeout())
                .build();

        // The client owns the pool manager. maxTotal caps all open connections and
        // defaultMaxPerRoute caps each host. With 200 and 20, one host gets at most 20
        // connections, and further requests wait up to the connection request timeout. All three
        // timeouts are in milliseconds.
        return HttpClientBuilder.create()
                // 请求配置设置到HTTP请求客户端
                .setDefaultRequestConfig(requestConfig)
                // 设置连接管理器到HTTP请求客户端
                .setConnectionManager(poolingHttpClientConnectionManager)
                .build();
    }

}
