/*
 * Random server choice that passes every pick straight to RandomRule, adding only a logger that
 * choose does not use.
 */
package com.calnelor.xplatmock.feign.rule;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RandomRule;
import com.netflix.loadbalancer.Server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRule extends RandomRule {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Server choose(ILoadBalancer lb, Object key) {

        return super.choose(lb, key);
    }
}
