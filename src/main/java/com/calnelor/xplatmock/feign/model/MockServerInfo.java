package com.calnelor.xplatmock.feign.model;

/**
 * Where the calls of one service go when it is mocked: the mock host and port, and the path put
 * in front of each request path.
 */
public class MockServerInfo {

    /**
     * False leaves the call on the service's own servers.
     */
    private boolean mock;
    private String path;
    private String host;
    private int port;

    public boolean isMock() {
        return mock;
    }

    public void setMock(boolean mock) {
        this.mock = mock;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
