/*
 * Spring calls setApplicationContext at startup and the container is stored in a static field.
 * Only after that can getBean look up beans by type from code that Spring does not manage.
 */
package com.jalnerix.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 保存 Spring 容器，供非 Spring 管理的类取 bean
 */
@Component
public class SpringContext implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }
}
