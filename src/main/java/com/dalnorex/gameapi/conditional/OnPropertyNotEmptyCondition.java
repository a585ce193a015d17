/*
 * Condition behind ConditionalOnPropertyNotEmpty: it reads the annotation's value as a property
 * name and lets the bean load only when the environment resolves that property to text.
 */
package com.dalnorex.gameapi.conditional;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.StringUtils;

/**
 * {@link OnPropertyNotEmptyCondition}
 * {@link ConditionalOnPropertyNotEmpty}的条件
 *
 */
public class OnPropertyNotEmptyCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        String name = (String) metadata.getAnnotationAttributes(ConditionalOnPropertyNotEmpty.class.getName()).get("value");
        // hasText rejects a missing property, an empty value and whitespace only, so
        // "gameapi.profiles.active=" turns the bean off.
        return StringUtils.hasText(context.getEnvironment().getProperty(name));
    }
}
