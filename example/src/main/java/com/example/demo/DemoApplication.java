/*
 * Spring Boot service that tests the library's clients against itself. POST /echo reflects what it
 * received. POST /call sends one body through every RestClient and WqRestClient form and collects
 * each reply or error in one map, under a label that names the form. The last form runs on a
 * background thread after the caller's user, language and a fresh trace id are bound to that
 * thread. It shows what the clients take from thread-bound state when no inbound request is bound.
 */
package com.example.demo;

import com.drararix.commons.user.WebUser;
import com.drararix.microservice.rest.RestClient;
import com.drararix.microservice.rest.WqRestClient;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Example service: POST /call sends its body to a service's /echo through each client form.
 */
@SpringBootApplication(scanBasePackages = {"com.example.demo", "com.drararix"})
@RestController
public class DemoApplication {

    private static final Logger log = LoggerFactory.getLogger(DemoApplication.class);

    @Autowired
    private RestClient restClient;
    @Autowired
    private WqRestClient wqRestClient;
    @Value("${server.port}")
    private int port;
    // A single reused thread: whatever one task binds to its thread-locals is still there for the
    // next task unless it is removed, hence the finally in call.
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public static void main(String[] args) {
        SpringApplication.run(DemoApplication.class, args);
    }

    /** The plain RestTemplate that WqRestClient posts with. */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    // Returns the body, all inbound headers and this instance's port, so a caller sees which
    // headers each client forwarded and which instance answered.
    @PostMapping("/echo")
    public Map<String, Object> echo(@RequestBody Object body, @RequestHeader Map<String, String> headers) {
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("body", body);
        echo.put("headers", headers);
        echo.put("port", port);
        return echo;
    }

    @PostMapping("/call")
    public Map<String, Object> call(@RequestBody Object body, @RequestParam(defaultValue = "demo") String service,
            @RequestHeader(name = "X-Auth-User", required = false) String user,
            @RequestHeader(name = "Client-Language", required = false) String language) throws Exception {
        String url = "http://" + service + "/echo";
        Map<String, Object> results = new LinkedHashMap<>();
        // Each form goes through attempt, so one failing form becomes an error entry and the
        // remaining forms still run.
        results.put("RestClient(serviceName, requestUrl)", attempt(() -> restClient.postForObject(service, "/echo", body, Map.class)));
        results.put("RestClient(url)", attempt(() -> restClient.postForObject(url, body, Map.class)));
        results.put("RestClient(url, TypeReference)", attempt(() -> restClient.postForObject(url, body, new TypeReference<Map<String, Object>>() {
        })));
        results.put("WqRestClient(url, TypeReference)", attempt(() -> wqRestClient.postForObject(url, body, new TypeReference<Map<String, Object>>() {
        })));
        // get() blocks this request until the background call is done; attempt has already turned
        // a failed call into an error entry.
        results.put("RestClient(serviceName, requestUrl) off the request thread", background.submit(() -> {
            WebUser.setCurrentUser(new WebUser(user, language));
            MDC.put("traceId", UUID.randomUUID().toString());
            // Client-Language is sent from the thread's locale
            LocaleContextHolder.setLocale(language == null ? null : Locale.forLanguageTag(language));
            // All three thread-bound values are cleared in finally, even when the call fails, so
            // the next task on this thread starts with none of them.
            try {
                return attempt(() -> restClient.postForObject(service, "/echo", body, Map.class));
            } finally {
                WebUser.setCurrentUser(null);
                MDC.clear();
                LocaleContextHolder.resetLocaleContext();
            }
        }).get());
        return results;
    }

    // Logs the failure and returns a one-entry map from error to the exception text in place of
    // the reply.
    private static Object attempt(Callable<Object> call) {
        try {
            return call.call();
        } catch (Exception e) {
            log.error("call failed", e);
            return Collections.singletonMap("error", e.toString());
        }
    }
}
