/*
 * Starts the example web application. ValiInterceptor is the only interceptor, and it is
 * registered with no path patterns, so it sees every request path.
 */
package com.velsaro.example;

import com.velsaro.jwt.filter.ValiInterceptor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Scans com.velsaro (the library and the stand-ins) and checks every path's @Permission.
 */
@SpringBootApplication(scanBasePackages = "com.velsaro")
public class ExampleApplication implements WebMvcConfigurer {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new ValiInterceptor());
    }
}
