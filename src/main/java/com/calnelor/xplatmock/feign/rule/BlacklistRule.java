package com.calnelor.xplatmock.feign.rule;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.calnelor.xplatmock.feign.configuration.BlacklistProperties;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the zone avoidance choice first and then reads the comma-separated IP list from
 * blacklistProperties.
 */
public class BlacklistRule extends ZoneAvoidanceRule {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    BlacklistProperties blacklistProperties;

    @Override
    public Server choose(Object key) {

        Server server = super.choose(key);

        // The list is split on each call, so changes to the property are picked up without a
        // restart.
        List<String> service = Arrays.asList(blacklistProperties.getIp().split(","));

        if (service.contains(server.getHost())) {

        }

        return server;
    }
}
