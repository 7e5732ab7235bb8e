package com.velsaro.jwt.autoconfigure;

import org.springframework.context.annotation.ComponentScan;

/**
 * @desc JWT 自动配置类
 */
@ComponentScan(basePackages = {"com.velsaro.jwt"})
public class JwtAutoConfiguration {

}
