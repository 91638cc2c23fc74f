/*
 * Checks MockService lookups against a bare MockProperties, without Spring, setting one property
 * at a time.
 */
package com.calnelor.xplatmock.feign.service;

import com.calnelor.xplatmock.feign.configuration.MockProperties;
import com.calnelor.xplatmock.feign.model.MockServerInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MockServiceTest {

    private final MockProperties properties = new MockProperties();
    /**
     * The tests change properties after building the service and expect the service to see those
     * changes.
     */
    private final MockService mockService = new MockService(properties);

    @Test
    void serviceListIgnoresCaseButNotSpaces() {
        properties.setServices("User-Service, order-service");
        assertTrue(mockService.existsService("user-SERVICE"));
        // " order-service" keeps the space after the comma, so the plain name does not match. A
        // null name is not found either.
        assertFalse(mockService.existsService("order-service"));
        assertFalse(mockService.existsService(null));
    }

    @Test
    void servicesMapIsLookedUpByLowerCaseName() {
        properties.getServicesMap().put("order-service", "http://mock.local/base");
        properties.getServicesMap().put("Stock-Service", "http://mock.local:81/base");
        MockServerInfo info = mockService.getMockServerInfo("Order-Service");
        assertTrue(info.isMock());
        assertEquals("mock.local", info.getHost());
        // mock.local/base has no port, and URI reports -1 for that.
        assertEquals(-1, info.getPort());
        assertEquals("/base", info.getPath());
        // The key Stock-Service is not lower case, so a lookup by the lower-cased name misses it.
        assertFalse(mockService.getMockServerInfo("Stock-Service").isMock());
    }

    @Test
    void ignoredPathsAreWholePathExpressions() {
        // With no ignored path set, nothing is ignored.
        assertFalse(mockService.isIgnoredPath("/health"));
        properties.setIgnoredPath("/health,/api/.*");
        assertTrue(mockService.isIgnoredPath("/api/v1"));
        assertFalse(mockService.isIgnoredPath("/v2/health"));
    }
}
