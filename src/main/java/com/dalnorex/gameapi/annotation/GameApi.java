package com.dalnorex.gameapi.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * {@link GameApi}
 * 游戏Api注解，由GameApiRegistrar扫描注册为bean
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface GameApi {

    /**
     * bean名称，为空时使用类名
     */
    @AliasFor(annotation = Component.class)
    String value() default "";
}
