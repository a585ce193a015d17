/*
 * Builds the game API's URL settings for each environment and its AES cipher beans. The beans
 * exist only when the condition on gameapi.profiles.active passes. Four ApiUrlPros beans are bound
 * from the gameapi.test, inland, prod and overseas prefixes. The apiUrlPros bean picks one of them
 * by the active value, and both ciphers read their key and IV from that chosen bean.
 */
package com.dalnorex.gameapi.configuration;

import com.dalnorex.gameapi.conditional.ConditionalOnPropertyNotEmpty;
import com.dalnorex.gameapi.consts.GameApiConst;
import com.dalnorex.gameapi.properties.ApiUrlPros;
import com.dalnorex.gameapi.registrar.GameApiRegistrar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.core.Ordered;

/**
 * {@link GameApiAutoConfiguration}
 * 游戏自动配置
 *
 */
@Configuration
@PropertySource("classpath:configprops.properties")
@ConditionalOnPropertyNotEmpty(GameApiConst.CONDITION_ACTIVE_NAME)
@AutoConfigureAfter({
        // Processed after the HTTP pool configuration, which supplies the client and RestTemplate
        // beans used alongside these.
        HttpPoolAutoConfiguration.class
})
@Import({
    GameApiRegistrar.class
})
public class GameApiAutoConfiguration implements Ordered {

    /**
     * 优先级最低
     */
    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

    /**
     * 测试
     *
     * @return ApiUrlPros
     */
    @Bean
    @ConfigurationProperties(prefix = "gameapi.test")
    public ApiUrlPros testApiUrlPros() {
        return new ApiUrlPros();
    }

    /**
     * 国内环境
     *
     * @return ApiUrlPros
     */
    @Bean
    @ConfigurationProperties(prefix = "gameapi.inland")
    public ApiUrlPros inlandApiUrlPros() {
        return new ApiUrlPros();
    }

    /**
     * 生产
     *
     * @return ApiUrlPros
     */
    @Bean
    @ConfigurationProperties(prefix = "gameapi.prod")
    public ApiUrlPros prodApiUrlPros() {
        return new ApiUrlPros();
    }

    /**
     * 海外
     *
     * @return ApiUrlPros
     */
    @Bean
    @ConfigurationProperties(prefix = "gameapi.overseas")
    public ApiUrlPros overseasApiUrlPros() {
        return new ApiUrlPros();
    }

    /**
     * 动态环境
     *
     * @param active active
     * @return ApiUrlPros
     */
    @Bean(name = "apiUrlPros")
    public ApiUrlPros activeApiUrlPros(@Value("${gameapi.profiles.active:test}") String active) {
        // The property defaults to test when absent, so the switch never sees null. Any other
        // value, for example staging, also falls to the test settings. In a full @Configuration
        // class, these sibling @Bean calls return the existing singletons, so apiUrlPros is the
        // same object as the chosen prefixed bean.
        switch (active) {
            case GameApiConst.ACTIVE_NAME_INLAND:
                return inlandApiUrlPros();
            case GameApiConst.ACTIVE_NAME_PROD:
                return prodApiUrlPros();
            case GameApiConst.ACTIVE_NAME_OVERSEAS:
                return overseasApiUrlPros();
            default:
                return testApiUrlPros();
        }
    }

    /**
     * encryptCipher，Cipher有状态且非线程安全，每次注入或获取都新建一个
     *
     * @param apiUrlPros apiUrlPros
     * @return Cipher
     * @throws Exception Exception
     */
    @Bean
    @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Cipher aes128CbcEncryptCipher(ApiUrlPros apiUrlPros) throws Exception {
        // The apiUrlPros parameter resolves by name among the five ApiUrlPros beans. A 16-byte
        // secret gives AES-128. A key length other than 16, 24 or 32 bytes, or an IV that is not
        // 16 bytes, makes init throw.
        Cipher cipher =  Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(apiUrlPros.getBusiness().getAesSecret().getBytes(), "AES"),
                new IvParameterSpec(apiUrlPros.getBusiness().getAesVi().getBytes()));
        return cipher;
    }

    /**
     * decryptCipher，Cipher有状态且非线程安全，每次注入或获取都新建一个
     *
     * @param apiUrlPros apiUrlPros
     * @return Cipher
     * @throws Exception Exception
     */
    @Bean
    @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Cipher aes128CbcDecryptCipher(ApiUrlPros apiUrlPros) throws Exception {
        Cipher cipher =  Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key bytes here are encoded as ASCII. A null business section, secret or IV throws
        // NullPointerException and bean creation fails.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(apiUrlPros.getBusiness().getAesSecret().getBytes("ASCII"), "AES"),
                new IvParameterSpec(apiUrlPros.getBusiness().getAesVi().getBytes()));
        return cipher;
    }

}
