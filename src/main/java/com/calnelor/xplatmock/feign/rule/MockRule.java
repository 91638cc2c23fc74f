/*
 * Ribbon rule that, for a service MockService marks as mocked, returns a server at the configured
 * mock host and port instead of a registered instance. Otherwise, it falls back to RandomRule's
 * random pick among the balancer's servers.
 */
package com.calnelor.xplatmock.feign.rule;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RandomRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;
import com.calnelor.xplatmock.feign.model.MockServerInfo;
import com.calnelor.xplatmock.feign.service.MockService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MockRule extends RandomRule {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired(required = false)
    MockService mockService;


    /**
     * No-argument constructor for reflective creation; mockService is injected when the mock is
     * switched on, and without it no service is mocked.
     */
    public MockRule() {
    }

    public MockRule(MockService mockService) {
        this.mockService = mockService;
    }

    @Override
    public Server choose(ILoadBalancer lb, Object key) {
        // Precondition: lb must be a ZoneAwareLoadBalancer, whose name is the service id; any
        // other balancer type throws ClassCastException at the cast.
        Server server = null;
        // 获取注册到注册中心的服务名称
        String serviceId = ((ZoneAwareLoadBalancer) lb).getName();
        MockServerInfo mockServerInfo = mockService == null ? new MockServerInfo()
                : mockService.getMockServerInfo(serviceId);
        if(mockServerInfo.isMock()){
            // The server is built fresh on each call and never taken from the balancer's list, so
            // it is returned even when no instance of the service is registered.
            server = new Server(mockServerInfo.getHost(), mockServerInfo.getPort());
            log.info("服务{}地址mock.server.ip-address={}", serviceId, server.getHostPort());
        }else{
            log.info("服务{} 未开启mock ",serviceId);
            server = super.choose(lb, key);
        }

        return server;
    }
}
