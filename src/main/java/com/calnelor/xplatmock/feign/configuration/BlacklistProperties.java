package com.calnelor.xplatmock.feign.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under xplat.blacklist: the hosts that BlacklistRule never hands out.
 */
@ConfigurationProperties(prefix = "xplat.blacklist")
public class BlacklistProperties {

    /** Comma-separated IPs; none unless set. */
    private String ip = "";

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
