/*
 * Registers the mock beans only when xplat.mock.server.enabled is exactly "true". One MockService
 * built from MockProperties is shared by the Feign client that replaces the default and by each
 * Ribbon rule instance. The client rewrites request paths toward the mock server while the rule
 * supplies the mock host and port, and both take their decision from the same getMockServerInfo
 * call.
 */
package com.calnelor.xplatmock.feign.configuration;

import com.netflix.loadbalancer.IRule;
import com.calnelor.xplatmock.feign.client.MockLoadBalancerFeignClient;
import com.calnelor.xplatmock.feign.rule.MockRule;
import com.calnelor.xplatmock.feign.service.MockService;

import feign.Client;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@ConditionalOnProperty(prefix = "xplat.mock.server", name = "enabled", havingValue = "true")
@EnableConfigurationProperties({MockProperties.class, BlacklistProperties.class})
@Configuration
public class MockAutoConfiguration {


    // Replacing the Feign Client bean sends every Feign call through MockLoadBalancerFeignClient;
    // DiscoveryClient is optional and may be null, and the client only stores it.
    @Bean
    public Client feignClient(CachingSpringLoadBalancerFactory cachingFactory,
                              SpringClientFactory clientFactory,
                              @Autowired(required=false) DiscoveryClient discoveryClient,
                              MockService mockService) {
        // Client.Default, given no SSL socket factory and no hostname verifier, performs the
        // actual HTTP call once the load balancer has chosen a server.
        return new MockLoadBalancerFeignClient(new Client.Default(null,null),
                cachingFactory, clientFactory, mockService, discoveryClient);
    }


    /**
     * Each Ribbon client gets its own instance of this rule, which keeps that client's load balancer
     * and sends mocked services to the configured mock host.
     */
    @Bean
    @Scope("prototype")
    public IRule ribbonRule(MockService mockService){

        return new MockRule(mockService);
    }

    // A single MockService is shared by the Feign client and every MockRule, so path rewriting and
    // server choice read the same properties.
    @Bean
    public MockService mockService(MockProperties mockProperties){
        return new MockService(mockProperties);
    }
}
