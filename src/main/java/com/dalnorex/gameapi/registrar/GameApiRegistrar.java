/*
 * Registers a bean definition for each class annotated with GameApi under a fixed package when
 * this registrar is imported. Spring hands in the resource loader through its Aware callback
 * before calling registerBeanDefinitions, which then builds, configures and runs the scanner.
 */
package com.dalnorex.gameapi.registrar;

import com.dalnorex.gameapi.scanner.GameApiBeanDefinitionScanner;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;

/**
 * @description GameApi 已添加注解注册
 **/
public class GameApiRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, BeanFactoryAware {

  public static final String PACKAGE = "com.dalnorex.gameapi.api";

  private ResourceLoader resourceLoader;
  private BeanFactory beanFactory;

  @Override
  public void setResourceLoader(ResourceLoader resourceLoader) {
    this.resourceLoader = resourceLoader;
  }

  @Override
  public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
    this.beanFactory = beanFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerBeanDefinitions(AnnotationMetadata annotationMetadata, BeanDefinitionRegistry beanDefinitionRegistry) {
    // Passing false leaves out the default Component filters, so only the GameApi filter added
    // below decides what is picked up.
    GameApiBeanDefinitionScanner scanner = new GameApiBeanDefinitionScanner(beanDefinitionRegistry, false);
    scanner.setResourceLoader(this.resourceLoader);
    // Must run before doScan, since with default filters off the scanner would otherwise match
    // nothing.
    scanner.registerFilters();
    // The returned holders are ignored because doScan already writes each definition into the
    // registry.
    scanner.doScan(PACKAGE);
  }
}
