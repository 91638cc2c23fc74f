package com.calnelor.xplatmock.feign.configuration;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under xplat.mock.server: which services are mocked and where the mock server is.
 */
@ConfigurationProperties(prefix = "xplat.mock.server")
public class MockProperties {

    /** Sends every service to the mock server. */
    private Boolean global = false;
    /** Path put in front of each request path on the mock server. */
    private String mockServerUrl;
    /**
     * Address of the mock server, used for every service sent there.
     */
    private String host;
    private String port;
    /** Comma-separated names of the services sent to the mock server. */
    private String services;
    /** Service name (lower case) to a direct URL that its calls go to. */
    private Map<String, String> servicesMap = new HashMap<>();
    /** Comma-separated regular expressions of request paths that are ignored. */
    private String ignoredPath;

    /**
     * Has no effect unless xplat.mock.server.enabled is true.
     */
    public Boolean getGlobal() {
        return global;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

    public String getMockServerUrl() {
        return mockServerUrl;
    }

    public void setMockServerUrl(String mockServerUrl) {
        this.mockServerUrl = mockServerUrl;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Names match regardless of case, but spaces are kept: "User-Service, order-service" matches
     * user-service only.
     */
    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    /**
     * Looked up by lower-case service name, so a key with capitals is never found.
     */
    public Map<String, String> getServicesMap() {
        return servicesMap;
    }

    public void setServicesMap(Map<String, String> servicesMap) {
        this.servicesMap = servicesMap;
    }

    public String getIgnoredPath() {
        return ignoredPath;
    }

    public void setIgnoredPath(String ignoredPath) {
        this.ignoredPath = ignoredPath;
    }
}
