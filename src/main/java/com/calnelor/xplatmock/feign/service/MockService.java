/*
 * Decides, per service name, whether calls are mocked and where they go, reading MockProperties on
 * each call. A global switch or membership in the comma-separated services list sends a service to
 * the one shared mock server. Otherwise, a per-service URL in the services map gives that service
 * its own host, port and path. existsService and isIgnoredPath are the matching helpers.
 */
package com.calnelor.xplatmock.feign.service;

import com.calnelor.xplatmock.feign.configuration.MockProperties;
import com.calnelor.xplatmock.feign.model.MockServerInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class MockService {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    MockProperties mockProperties;

    public MockService(MockProperties mockProperties) {
        this.mockProperties = mockProperties;
    }

    /**
     * 启用全局mock 服务 或者 服务的名称存在于开启局部mock 的服务列表中
     * @param serviceName
     * @return
     */
    public MockServerInfo getMockServerInfo(String serviceName) {
        MockServerInfo info = new MockServerInfo();
        // 判断是否启用全局 mock 机制，如果启用， 则直接使用 mock server
        if (mockProperties.getGlobal() || existsService(serviceName)) {
            // Global mode and list members share one target; the port property is a string, so a
            // non-numeric value makes parseInt throw NumberFormatException.
            info.setPath(mockProperties.getMockServerUrl());
            info.setHost(mockProperties.getHost());
            info.setPort(Integer.parseInt(mockProperties.getPort()));
            info.setMock(true);
            return info;
        } else {
            if (mockProperties.getServicesMap().size() > 0) {
                // Keys are looked up in lower case, e.g. ORDER-INF looks up order-inf; no entry or
                // an empty URL returns info without setMock(true).
                String url = mockProperties.getServicesMap().get(serviceName.toLowerCase());
                if (!StringUtils.isEmpty(url)) {
                    try {
                        URI uri = new URI(url);
                        info.setPath(uri.getPath());
                        // URI.getPort returns -1 when the configured URL names no port.
                        info.setPort(uri.getPort());
                        info.setHost(uri.getHost());
                        info.setMock(true);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        log.error("直连服务地址配置格式错误",e);
                        // A malformed map URL stops the call with an unchecked exception rather
                        // than skipping the mock.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return info;
    }


    /**
     * 判断 serviceId 是否在 mock 服务的列表中
     *
     * @param serviceName
     * @return
     */
    public boolean existsService(String serviceName) {
        String services = mockProperties.getServices();
        if (org.apache.commons.lang.StringUtils.isNotBlank(services)) {
            // Both sides are upper-cased, so matching ignores case: the list order-inf,User-Inf
            // contains user-inf.
            services = services.toUpperCase();
            List<String> service = Arrays.asList(services.split(","));
            return serviceName != null && service.contains(serviceName.toUpperCase());
        }
        return false;
    }

    public boolean isIgnoredPath(String path){
        boolean exists = false;
        String ignoredPath = mockProperties.getIgnoredPath();
        if(org.apache.commons.lang.StringUtils.isNotBlank(ignoredPath)){
            List<String> listIgnoredPath = Arrays.asList(ignoredPath.split(","));
            // Each comma-separated entry is a regular expression that must match the whole path:
            // /api/.* matches /api/items but not /api.
            exists = listIgnoredPath.stream().anyMatch(p -> path.matches(p));
        }
        return exists;

    }
}
