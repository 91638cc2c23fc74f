/*
 * Feign client that sits in front of Ribbon load balancing and, for services that MockService
 * marks as mocked, puts the mock path after the service name in the request URL before the request
 * is load balanced. execute reads the service name from the URL host and asks MockService for its
 * MockServerInfo. When mocking is on, it rewrites the URL; it then rebuilds the request and hands
 * it to the parent LoadBalancerFeignClient. The host stays the service name, so the load
 * balancer's rule, such as MockRule, still picks the actual host and port.
 */
package com.calnelor.xplatmock.feign.client;

import com.calnelor.xplatmock.feign.model.MockServerInfo;
import com.calnelor.xplatmock.feign.service.MockService;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;

public class MockLoadBalancerFeignClient extends LoadBalancerFeignClient {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    private MockService mockService;
    private DiscoveryClient discoveryClient;
    private Client delegate;
    private CachingSpringLoadBalancerFactory lbClientFactory;
    private SpringClientFactory clientFactory;

    public MockLoadBalancerFeignClient(Client delegate, CachingSpringLoadBalancerFactory lbClientFactory, SpringClientFactory clientFactory, MockService mockService, DiscoveryClient discoveryClient){
        super(delegate, lbClientFactory, clientFactory);
        this.delegate = delegate;
        this.lbClientFactory = lbClientFactory;
        this.clientFactory = clientFactory;
        this.mockService = mockService;
        this.discoveryClient = discoveryClient;
        log.info("mock feign 负载均衡器初始化");
    }


    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // 获取请求的url 地址，判断是否启用全局 mock，无需启用 rule 机制， 即可使用 mock 服务的地址
        // 例如 http://xxxx-inf/xxx/xxx，根本不需要去找xxx-inf的服务器地址，就做到直接使用 mock 的地址
        String newUrl = null;
        String url = request.url();
        URI uri = URI.create(url);
        String clientName = uri.getHost();
        MockServerInfo info = mockService.getMockServerInfo(clientName);
        if(info.isMock()){
            newUrl = getNewRequestUrl(url, clientName, info.getPath());
            log.info("请求的 {} 服务已开启全局 mock 功能", clientName);
        }else {
            newUrl = url;
        }
        return getResponse(request, options, newUrl);
    }

    /**
     * 请求
     * @param request
     * @param options
     * @param newUrl
     * @return
     * @throws IOException
     */
    private Response getResponse(Request request, Request.Options options, String newUrl) throws IOException {
        // Feign's Request is immutable, so a new one is built with the same method, headers, body
        // and charset and only the URL changed.
        Request newRequest = Request.create(request.method(), newUrl, request.headers(),
                request.body(), request.charset());

        return super.execute(newRequest, options);
    }
    /**
     * 获取新的 url 地址
     * @param url
     * @param clientName
     * @param mockPath
     * @return
     */
    private String getNewRequestUrl(String url, String clientName, String mockPath) {
        // 构建请求的地址信息
        StringBuilder sb = new StringBuilder();
        // The prefix is the service name plus the mock path; replaceFirst later swaps it in for
        // the first match of clientName, read as a regular expression, which is normally the host
        // right after the scheme.
        sb.append(clientName);
        // A trailing slash is dropped because the rest of the URL already starts with one, so
        // /mock/ and /mock both give order-inf/mock.
        if(mockPath.endsWith("/")){
            sb.append(mockPath.substring(0, mockPath.length() - 1));
        } else{
            sb.append(mockPath);
        }
        // 重新构建请求的地址
        String newUrl = url.replaceFirst(clientName, sb.toString());
        log.info("mock 服务重新构建请求 URL 地址：{}", newUrl);

        return newUrl;
    }


}
