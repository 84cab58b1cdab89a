/*
 * Tests the two REST clients end to end over real HTTP. Each test starts a JDK HttpServer on a
 * free port, points a mocked LoadBalancerClient's choice for demo at it, and builds the clients
 * from the auto-configuration plus WqRestClient. The server returns the parsed body together with
 * each header under its lowercased name, so tests read forwarded headers from the reply map. Tests
 * that need inbound headers first bind a mock servlet request to the thread. stop() clears every
 * thread-bound value so that no test sees another test's user, trace id, locale or request.
 */
package com.drararix.microservice.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.drararix.commons.ex.BizException;
import com.drararix.commons.user.WebUser;
import com.drararix.microservice.config.MicroserviceAutoConfiguration;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rholder.retry.RetryException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * RestClient and WqRestClient against an echo server on 127.0.0.1 that answers with the body and headers it got; /fail
 * answers 500.
 */
class RestClientTest {

    private static final Map<String, Object> BODY = Collections.singletonMap("a", 1);
    /**
     * An anonymous subclass, so the generic type survives for the TypeReference overloads.
     */
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {
    };

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Counts /fail hits across the retries of one call; it starts at zero in each test because
     * JUnit makes a new instance per test method.
     */
    private final AtomicInteger failures = new AtomicInteger();
    private HttpServer server;
    private ApplicationContextRunner runner;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getAddress for the load
        // balancer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, Object> echo = new HashMap<>();
            // Keeps only the first value under a lowercased name, so keys such as x-auth-user and
            // traceid are lowercase whatever case the client sent.
            exchange.getRequestHeaders().forEach((name, values) -> echo.put(name.toLowerCase(Locale.ROOT), values.get(0)));
            // Parsed as a JSON object, so the reply's body compares equal to BODY, {a=1}.
            echo.put("body", mapper.readValue(exchange.getRequestBody(), Map.class));
            // Both paths get the same reply and only the status differs; each /fail hit is counted
            // before the answer, so the count is complete when the client sees the 500.
            boolean fail = exchange.getRequestURI().getPath().equals("/fail");
            byte[] out = mapper.writeValueAsBytes(echo);
            if (fail) {
                failures.incrementAndGet();
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(fail ? 500 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        LoadBalancerClient loadBalancer = mock(LoadBalancerClient.class);
        // Only demo resolves; Mockito returns null for any other name, which the none test relies
        // on.
        when(loadBalancer.choose("demo")).thenReturn(new DefaultServiceInstance("demo-1", "demo", "127.0.0.1", server.getAddress().getPort(), false));
        // A fresh context per run. The auto-configuration supplies RestClient, WqRestClient is
        // added as a user bean, and a plain RestTemplate bean is registered beside it.
        runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MicroserviceAutoConfiguration.class))
                .withUserConfiguration(WqRestClient.class)
                .withBean(LoadBalancerClient.class, () -> loadBalancer)
                .withBean(RestTemplate.class);
    }

    @AfterEach
    void stop() {
        // stop(0) closes the server at once without waiting for exchanges.
        server.stop(0);
        RequestContextHolder.resetRequestAttributes();
        WebUser.setCurrentUser(null);
        MDC.clear();
        LocaleContextHolder.resetLocaleContext();
    }

    /**
     * Makes the test thread look as if it serves a request with three headers. x-keep should be
     * copied, x-skip is for the filter test, and the inbound Content-Length of 99 must not be
     * copied.
     */
    private void onRequestThread() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("x-keep", "kept");
        request.addHeader("x-skip", "skipped");
        request.addHeader("Content-Length", 99);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    /**
     * Service-name form with no request bound. The user, trace id and language come from WebUser,
     * MDC and LocaleContextHolder, and the path is given without a leading slash.
     */
    @Test
    void serviceNameFormSendsCurrentWebUserHeadersOffRequestThread() {
        WebUser.setCurrentUser(new WebUser("user-7", "fr-FR"));
        MDC.put("traceId", "trace-1");
        LocaleContextHolder.setLocale(Locale.FRANCE);
        runner.run(context -> {
            Map<String, Object> echo = context.getBean(RestClient.class).postForObject("demo", "echo", BODY, Map.class);
            assertThat(echo.get("body")).isEqualTo(BODY);
            assertThat(echo.get("x-auth-user")).isEqualTo("user-7");
            assertThat(echo.get("traceid")).isEqualTo("trace-1");
            assertThat(echo.get("client-language")).isEqualTo("fr-FR");
        });
    }

    /**
     * Nothing thread-bound is set, so none of the three headers may be sent at all, not even
     * empty.
     */
    @Test
    void noWebUserOffRequestThreadSendsNoUserHeaders() {
        runner.run(context -> {
            Map<String, Object> echo = context.getBean(RestClient.class).postForObject("demo", "/echo", BODY, Map.class);
            assertThat(echo).doesNotContainKeys("x-auth-user", "traceid", "client-language");
        });
    }

    /**
     * URL form: the host demo is the service name handed to the load balancer, and the bound
     * request's headers are forwarded.
     */
    @Test
    void urlFormTakesServiceFromUrlAndCopiesInboundHeaders() {
        onRequestThread();
        runner.run(context -> {
            Map<String, Object> echo = context.getBean(RestClient.class).postForObject("http://demo/echo", BODY, Map.class);
            assertThat(echo.get("body")).isEqualTo(BODY);
            assertThat(echo.get("x-keep")).isEqualTo("kept");
        });
    }

    /**
     * setHeader is called directly to inspect what each client would send; getContentLength gives
     * -1 when no Content-Length is present.
     */
    @Test
    void inboundContentLengthIsNotCopiedWhateverItsCase() {
        onRequestThread();
        runner.run(context -> {
            HttpHeaders rest = new HttpHeaders();
            context.getBean(RestClient.class).setHeader(rest);
            HttpHeaders wq = new HttpHeaders();
            context.getBean(WqRestClient.class).setHeader(wq);
            assertThat(rest.getContentLength()).isEqualTo(-1);
            assertThat(wq.getContentLength()).isEqualTo(-1);
        });
    }

    /**
     * filterName is static and shared by all tests, so the added name is removed in finally;
     * leaving it in would change the other tests.
     */
    @Test
    void typeReferenceFormCopiesInboundHeadersButFilteredOnes() {
        onRequestThread();
        RestClient.filterName.add("x-skip");
        try {
            runner.run(context -> {
                Map<String, Object> echo = context.getBean(RestClient.class).postForObject("http://demo/echo", BODY, MAP);
                assertThat(echo.get("body")).isEqualTo(BODY);
                assertThat(echo.get("x-keep")).isEqualTo("kept");
                assertThat(echo).doesNotContainKey("x-skip");
            });
        } finally {
            RestClient.filterName.remove("x-skip");
        }
    }

    /**
     * retryCount=3 means three requests in all, not three after the first. When they are used up
     * the caller sees the retry library's RetryException rather than an HTTP error.
     */
    @Test
    void failingCallIsTriedRetryCountTimes() {
        runner.withPropertyValues("commons.rest.client.retryCount=3").run(context -> {
            assertThatThrownBy(() -> context.getBean(RestClient.class).postForObject("demo", "/fail", BODY, Map.class))
                    .isInstanceOf(RetryException.class);
            assertThat(failures).hasValue(3);
        });
    }

    /**
     * Same inbound header copying as RestClient, through WqRestClient's TypeReference form.
     */
    @Test
    void wqRestClientPostsOnceWithInboundHeaders() {
        onRequestThread();
        runner.run(context -> {
            Map<String, Object> echo = context.getBean(WqRestClient.class).postForObject("http://demo/echo", BODY, MAP);
            assertThat(echo.get("body")).isEqualTo(BODY);
            assertThat(echo.get("x-keep")).isEqualTo("kept");
        });
    }

    /**
     * The mock has no instance for none, and WqRestClient reports this as a BizException with this
     * exact message.
     */
    @Test
    void wqRestClientFailsWithoutInstance() {
        runner.run(context -> assertThatThrownBy(() -> context.getBean(WqRestClient.class).postForObject("http://none/echo", BODY, MAP))
                .isInstanceOf(BizException.class).hasMessage("can not find service,serviceName = none"));
    }
}
