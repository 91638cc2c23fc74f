/*
 * Starts three small HTTP servers once per JVM, then builds a fresh non-web Spring context for
 * each test, with Ribbon server lists pointing at those servers, and checks where each Feign call
 * lands. Every server echoes its own port and the request path, so an expected string such as MOCK
 * + " /mock/11/user/1" checks both the chosen host and the rewritten path. Each test passes its
 * own xplat.* or Ribbon properties to run and closes the context when done.
 */
package com.calnelor.xplatmock.feign;

import com.calnelor.xplatmock.feign.client.MockLoadBalancerFeignClient;
import com.calnelor.xplatmock.feign.rule.BlacklistRule;
import com.calnelor.xplatmock.feign.rule.MockRule;
import com.calnelor.xplatmock.feign.service.MockService;
import com.netflix.loadbalancer.IRule;
import com.sun.net.httpserver.HttpServer;

import feign.Client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.ribbon.RibbonClient;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs a Spring Boot app with Feign clients against HTTP servers on 127.0.0.1 that answer with
 * their own port and the path they got. Ribbon keeps client settings JVM-wide, so the servers and
 * listOfServers are the same for every context.
 */
class MockFeignTest {

    /**
     * The OS picks all three ports. A and B stand for real instances and MOCK for the mock server.
     * They are static so they outlive every context that the JVM-wide Ribbon settings serve.
     */
    static final int A = serve(), B = serve(), MOCK = serve();

    @FeignClient("user-service")
    interface UserClient {
        @GetMapping("/user/{id}")
        String get(@PathVariable("id") int id);
    }

    @FeignClient("order-service")
    interface OrderClient {
        @GetMapping("/order/{id}")
        String get(@PathVariable("id") int id);
    }

    /**
     * The mixed-case name is deliberate: the case-insensitive services list and the lower-case
     * services-map key in the tests must still match it.
     */
    @FeignClient("Stock-Service")
    interface StockClient {
        @GetMapping("/stock/{id}")
        String get(@PathVariable("id") int id);
    }

    @FeignClient("black-service")
    interface BlackClient {
        @GetMapping("/black")
        String get();
    }

    /**
     * App has no component scan, so this class is not loaded by App; it only becomes the rule
     * inside black-service's own Ribbon child context.
     */
    @Configuration
    static class BlacklistConfig {
        @Bean
        public IRule ribbonRule() {
            return new BlacklistRule();
        }
    }

    @Configuration
    static class MockRuleConfig {
        @Bean
        public IRule ribbonRule() {
            return new MockRule();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = {UserClient.class, OrderClient.class, StockClient.class, BlackClient.class})
    @RibbonClients({@RibbonClient(name = "black-service", configuration = BlacklistConfig.class),
            @RibbonClient(name = "Stock-Service", configuration = MockRuleConfig.class)})
    static class App {
    }

    static int serve() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The body is the server's port, a space and the request path without any query,
                // e.g. port 50000 asked for /user/1 answers "50000 /user/1".
                byte[] body = (server.getAddress().getPort() + " " + exchange.getRequestURI().getPath())
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            // Wrapped because serve runs in a static initializer, which cannot throw a checked
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    static ConfigurableApplicationContext run(String... properties) {
        List<String> all = new ArrayList<>();
        all.add("user-service.ribbon.listOfServers=127.0.0.1:" + A);
        all.add("order-service.ribbon.listOfServers=127.0.0.1:" + A + ",127.0.0.1:" + B);
        all.add("Stock-Service.ribbon.listOfServers=127.0.0.1:" + B);
        all.add("black-service.ribbon.listOfServers=localhost:" + A + ",127.0.0.1:" + B);
        all.add("xplat.mock.server.host=127.0.0.1");
        all.add("xplat.mock.server.port=" + MOCK);
        for (String p : properties) {
            all.add(p);
        }
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
                .properties(all.toArray(new String[0])).run();
    }

    @Test
    void switchedOnLoadsMockBeans() {
        try (ConfigurableApplicationContext ctx = run("xplat.mock.server.enabled=true")) {
            // enabled=true swaps the Feign Client for MockLoadBalancerFeignClient and expects
            // exactly one IRule, a MockRule, plus one MockService; the @RibbonClient rules live in
            // child contexts.
            assertTrue(ctx.getBean(Client.class) instanceof MockLoadBalancerFeignClient);
            assertTrue(ctx.getBean(IRule.class) instanceof MockRule);
            assertEquals(1, ctx.getBeansOfType(MockService.class).size());
        }
    }

    @Test
    void switchedOffCallsRealServers() {
        // "yes" does not count as on, and global=true without enabled turns nothing on; in both
        // cases the test expects no mock beans and calls to reach the real servers.
        for (String property : new String[]{"xplat.mock.server.enabled=yes", "xplat.mock.server.global=true"}) {
            try (ConfigurableApplicationContext ctx = run(property)) {
                assertTrue(ctx.getBeansOfType(MockService.class).isEmpty());
                assertTrue(ctx.getBeansOfType(IRule.class).isEmpty());
                assertEquals(A + " /user/1", ctx.getBean(UserClient.class).get(1));
                // Stock-Service still reaches B, although its child context holds a MockRule.
                assertEquals(B + " /stock/6", ctx.getBean(StockClient.class).get(6));
            }
        }
    }

    @Test
    void globalSendsEveryServiceToMockServer() {
        try (ConfigurableApplicationContext ctx = run("xplat.mock.server.enabled=true",
                "xplat.mock.server.global=true", "xplat.mock.server.mock-server-url=/mock/11/")) {
            assertEquals(MOCK + " /mock/11/user/1", ctx.getBean(UserClient.class).get(1));
            assertEquals(MOCK + " /mock/11/order/2", ctx.getBean(OrderClient.class).get(2));
        }
    }

    @Test
    void listedServicesGoToMockServerOthersToTheirOwn() {
        // Listed names match regardless of case, so USER-service covers user-service and
        // stock-service covers Stock-Service. order-service is not listed, and neither is this
        // URL's trailing slash.
        try (ConfigurableApplicationContext ctx = run("xplat.mock.server.enabled=true",
                "xplat.mock.server.services=USER-service,stock-service", "xplat.mock.server.mock-server-url=/mock/11")) {
            // Alternating clients catches a rule that reads another client's load balancer.
            for (int i = 0; i < 2; i++) {
                assertEquals(MOCK + " /mock/11/user/1", ctx.getBean(UserClient.class).get(1));
                // Either real server may answer, because order-service lists both.
                assertTrue(ctx.getBean(OrderClient.class).get(2).matches("(" + A + "|" + B + ") /order/2"));
                assertEquals(MOCK + " /mock/11/stock/6", ctx.getBean(StockClient.class).get(6));
            }
        }
    }

    @Test
    void servicesMapSendsServiceToItsUrl() {
        // Map keys are lower-case names. order-service goes to B with /base in front, while the
        // stock URL holds a space and cannot be parsed.
        try (ConfigurableApplicationContext ctx = run("xplat.mock.server.enabled=true",
                "xplat.mock.server.services-map.order-service=http://127.0.0.1:" + B + "/base",
                "xplat.mock.server.services-map.stock-service=http://127.0.0.1:" + B + "/bad path")) {
            assertEquals(B + " /base/order/2", ctx.getBean(OrderClient.class).get(2));
            // The unparsable URL surfaces as a RuntimeException whose cause is a
            // URISyntaxException.
            RuntimeException e = assertThrows(RuntimeException.class, () -> ctx.getBean(StockClient.class).get(6));
            assertTrue(e.getCause() instanceof java.net.URISyntaxException);
            assertEquals(A + " /user/1", ctx.getBean(UserClient.class).get(1));
        }
    }

    @Test
    void ignoredPathMatchesWholePath() {
        // Each comma-separated entry is a regular expression matched against the whole path.
        try (ConfigurableApplicationContext ctx = run("xplat.mock.server.enabled=true",
                "xplat.mock.server.ignored-path=/health,/api/.*/ping")) {
            MockService mockService = ctx.getBean(MockService.class);
            assertTrue(mockService.isIgnoredPath("/api/v1/ping"));
            assertTrue(!mockService.isIgnoredPath("/api/v1/ping/x"));
        }
    }

    @Test
    void localRulePicksServersAtRandom() {
        // Sets LocalRule for order-service only, through Ribbon's rule class property, with the
        // mock switch left off.
        try (ConfigurableApplicationContext ctx = run(
                "order-service.ribbon.NFLoadBalancerRuleClassName=com.calnelor.xplatmock.feign.rule.LocalRule")) {
            OrderClient client = ctx.getBean(OrderClient.class);
            StringBuilder ports = new StringBuilder();
            for (int i = 0; i < 30; i++) {
                ports.append(client.get(1).equals(A + " /order/1") ? 'a' : 'b');
            }
            // Ribbon's default round robin alternates; a random choice repeats a server somewhere.
            assertTrue(ports.indexOf("aa") >= 0 || ports.indexOf("bb") >= 0, ports.toString());
            // A fair random pick misses one server in 30 calls with a chance of 2 in 2^30, so
            // neither check fails by luck in practice.
            assertTrue(ports.indexOf("a") >= 0 && ports.indexOf("b") >= 0, ports.toString());
        }
    }

    @Test
    void blacklistRuleNeverHandsOutListedHost() {
        try (ConfigurableApplicationContext ctx = run("xplat.mock.server.enabled=true",
                "xplat.blacklist.ip=10.0.0.9,127.0.0.1")) {
            // A rule that picked at random between A and B would pass all six calls only 1 time in
            // 64.
            for (int i = 0; i < 6; i++) {
                assertEquals(A + " /black", ctx.getBean(BlackClient.class).get());
            }
        }
        // With no IP listed, the zone avoidance choice stands.
        try (ConfigurableApplicationContext ctx = run("xplat.mock.server.enabled=true")) {
            assertTrue(ctx.getBean(BlackClient.class).get().endsWith(" /black"));
        }
    }
}
