package com.dalnorex.gameapi.scanner;

import com.dalnorex.gameapi.annotation.GameApi;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class GameApiBeanDefinitionScanner  extends ClassPathBeanDefinitionScanner {
    private static final Logger log = LoggerFactory.getLogger(GameApiBeanDefinitionScanner.class);

    /**
     * Create a new {@code ClassPathBeanDefinitionScanner} against the given
     * registry.
     *
     * @param registry        the {@code BeanFactory} to load bean definitions into, in the form
     *                        of a {@code BeanDefinitionRegistry}
     * @param useDefaultFilters whether to include the default filters for the
     *                          {@code Component} stereotype
     */
    public GameApiBeanDefinitionScanner(BeanDefinitionRegistry registry, boolean useDefaultFilters) {
        // Passing false leaves out the @Component stereotype filters, so included classes come
        // only from registerFilters.
        super(registry, useDefaultFilters);
    }

    // only classes annotated with @GameApi are picked up
    public void registerFilters() {
        // The single-argument filter also matches classes whose annotations are themselves
        // annotated with @GameApi.
        addIncludeFilter(new AnnotationTypeFilter(GameApi.class));
    }

    /**
     * Overridden only to make the protected doScan public, so the registrar in another package can
     * call it. It returns the holders it registered.
     */
    @Override
    public Set<BeanDefinitionHolder> doScan(String... basePackages) {
        return super.doScan(basePackages);
    }
}
