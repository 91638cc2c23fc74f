/*
 * Runs one Spring Boot app that both serves and calls: it answers the user, order and mock paths
 * on its own port, then on startup calls user-service and order-service once each through Feign,
 * prints both answers and exits. Each answer names the handler that produced it.
 */
package com.calnelor.example;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Plays a user's app: serves a real user-service, a real order-service and a mock server on its
 * own port, calls each service once through Feign, prints the answers and exits.
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {

    @FeignClient("user-service")
    public interface UserClient {
        @GetMapping("/user/{id}")
        String user(@PathVariable("id") int id);
    }

    @FeignClient("order-service")
    public interface OrderClient {
        @GetMapping("/order/{id}")
        String order(@PathVariable("id") int id);
    }

    @GetMapping("/user/{id}")
    public String realUser(@PathVariable int id) {
        return "real user-service: user " + id;
    }

    @GetMapping("/order/{id}")
    public String realOrder(@PathVariable int id) {
        return "real order-service: order " + id;
    }

    /**
     * Answers the user path with /mock/11 in front, which is the path a mocked user call takes
     * when the mock server URL is /mock/11.
     */
    @GetMapping("/mock/11/user/{id}")
    public String mockUser(@PathVariable int id) {
        return "mock server: user " + id;
    }

    @Bean
    CommandLineRunner callEachService(UserClient users, OrderClient orders, ApplicationContext context) {
        // Runners start after the context is up, so the endpoints above are already listening when
        // the clients call.
        return args -> {
            System.out.println("user-service  -> " + users.user(1));
            System.out.println("order-service -> " + orders.order(2));
            // SpringApplication.exit closes the context and returns its exit code; without this
            // the embedded server keeps the process running.
            System.exit(SpringApplication.exit(context));
        };
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
