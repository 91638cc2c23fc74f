package com.calnelor.xplatmock.feign.rule;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.calnelor.xplatmock.feign.configuration.BlacklistProperties;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Zone avoidance rule that never hands out a server whose host is listed in xplat.blacklist.ip:
 * when the zone avoidance choice is listed, another reachable server is chosen, or none.
 */
public class BlacklistRule extends ZoneAvoidanceRule {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    BlacklistProperties blacklistProperties;

    @Override
    public Server choose(Object key) {

        Server server = super.choose(key);

        // The list is split on each call, so changes to the property are picked up without a
        // restart.
        List<String> blacklistedIps = Arrays.asList(blacklistProperties.getIp().split(","));

        if (blacklistedIps.contains(server.getHost())) {
            server = getLoadBalancer().getReachableServers().stream()
                    .filter(s -> !blacklistedIps.contains(s.getHost())).findFirst().orElse(null);
        }

        return server;
    }
}
