/*
 * Sends POST requests to services found through the Spring Cloud load balancer, turning a service
 * name plus path into an http URI for one chosen instance. Each public postForObject builds
 * headers with setHeader, wraps the body in an HttpEntity and runs the call through a shared
 * Retryer; the URI is resolved inside the retried lambda, so each attempt asks the load balancer
 * again. The RestTemplate and Retryer are static and built in init, so init must run before any
 * call, and the most recently initialized instance sets them for every instance. Timeouts are
 * configured in seconds and applied in milliseconds.
 */
package com.drararix.microservice.rest;

import cn.hutool.core.collection.ConcurrentHashSet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.drararix.commons.core.util.EnvUtil;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.util.JsonUtil;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Enumeration;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class RestClient {

    private Logger logger = LoggerFactory.getLogger(RestClient.class);

    @Autowired
    private LoadBalancerClient loadBalancerClient;

    /**
     * Seconds; init multiplies by 1000. The default 0 gives HttpURLConnection's no-timeout
     * behaviour.
     */
    @Value("${commons.rest.client.connectTimeout:0}")
    private Integer connectTimeout;
    @Value("${commons.rest.client.readTimeout:0}")
    private Integer readTimeout;
    /**
     * Total attempts, the first included, passed to stopAfterAttempt; the default 1 means a failed
     * call is not repeated.
     */
    @Value("${commons.rest.client.retryCount:1}")
    private Integer retryCount;

    /**
     * Each instance adds to the shared static set; because it is a set, repeated construction
     * still leaves a single entry.
     */
    public RestClient() {
        RestClient.filterName.add("content-length");
    }

    /**
     * Inbound header names, matched ignoring case, that setHeader does not copy onto outbound
     * requests. content-length is kept out because the outbound body is a new serialization whose
     * length can differ from the inbound one.
     */
    public static Set<String> filterName = new ConcurrentHashSet<>();


    private static final String URL_SCHEMA = "http";

    /**
     * Static and shared by every instance; assigned only in init, so it is null until some
     * instance's init has run.
     */
    private static RestTemplate restTemplate;
    private static Retryer retryer;


    /**
     * Runs after injection, so the timeout and retry values are already set here; each call
     * reassigns the static template and retryer.
     */
    @PostConstruct
    public void init() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(connectTimeout * 1000);
        requestFactory.setReadTimeout(readTimeout * 1000);
        restTemplate = new RestTemplate(requestFactory);
        // retryIfException repeats on any thrown exception; once attempts run out the retryer
        // throws its own exception wrapping the last failure.
        retryer = RetryerBuilder.newBuilder()
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(this.retryCount))
                .build();
    }

    /**
     * Resolves serviceName through the load balancer and posts to requestUrl on the chosen
     * instance; RestTemplate converts the response into responseType.
     */
    public <T> T postForObject(String serviceName, String requestUrl, Object request, Class<T> responseType) throws Exception {
        logger.info("request service start, service:{}, requestUrl:{}, param: {}", serviceName, requestUrl, JsonUtil.toJson(request));
        HttpHeaders head = new HttpHeaders();
        setHeader(head);
        HttpEntity entry = new HttpEntity(request, head);
        LocalDateTime beginTime = LocalDateTime.now();
        // The raw Retryer returns Object, hence the unchecked cast; restructUri runs inside the
        // lambda, so a retry may land on a different instance.
        T response = (T)retryer.call(() -> {
            return execute(restructUri(serviceName,requestUrl),entry,responseType);
        });
        // Measured around the whole retry loop, so the logged duration covers every attempt.
        Long timeConsuming = Duration.between(beginTime, LocalDateTime.now()).toMillis();
        logger.info("request service end, duration:{}ms", timeConsuming);
        return response;
    }


    public <T> T postForObject(String url, Object request, Class<T> responseType) throws Exception {
        logger.info("request service start, requestUrl:{}, param: {}", url, JsonUtil.toJson(request));
        HttpHeaders head = new HttpHeaders();
        setHeader(head);
        HttpEntity entry = new HttpEntity(request, head);
        LocalDateTime beginTime = LocalDateTime.now();
        T response = (T)retryer.call(() -> {
            return execute(restructUri(url),entry,responseType);
        });
        Long timeConsuming = Duration.between(beginTime, LocalDateTime.now()).toMillis();
        logger.info("request service end, duration:{}ms", timeConsuming);
        return response;
    }

    /**
     * Reads the body as a String inside the retry and parses it with the TypeReference afterwards,
     * so generic types are kept and a parse failure is not retried.
     */
    public <T> T postForObject(String url, Object request, TypeReference<T> valueTypeRef) throws Exception {
        logger.info("request service start, requestUrl:{}, param: {}", url, JsonUtil.toJson(request));
        HttpHeaders head = new HttpHeaders();
        setHeader(head);
        HttpEntity entry = new HttpEntity(request, head);
        LocalDateTime beginTime = LocalDateTime.now();
        String str = (String)retryer.call(() -> {
            try {
                return restTemplate.postForObject(restructUri(url), entry, String.class);
            } catch (Exception e) {
                // The stack trace of the failure becomes the message of a plain checked Exception,
                // which the retryer then counts as a failed attempt.
                throw new Exception(ExceptionUtils.getStackTrace(e));
            }
        });
        T response = JsonUtil.toObject(str, valueTypeRef);
        Long timeConsuming = Duration.between(beginTime, LocalDateTime.now()).toMillis();
        logger.info("request service end, duration:{}ms", timeConsuming);
        return response;
    }

    private <T> Retryer setRetryer(){
        return RetryerBuilder.newBuilder()
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(this.retryCount))
                .build();
    }


    /**
     * Rethrows any RestTemplate failure as a checked Exception whose message is the full stack
     * trace; the caller's retryer treats it as retryable.
     */
    private <T> T execute(URI url, Object request, Class<T> responseType) throws Exception {
        try {
            return restTemplate.postForObject(url, request, responseType);
        } catch (Exception e) {
            throw new Exception(ExceptionUtils.getStackTrace(e));
        }
    }

    private RestTemplate setOverTime(){
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(connectTimeout * 1000);
        requestFactory.setReadTimeout(readTimeout * 1000);
        return new RestTemplate(requestFactory);
    }


    private URI restructUri(String requestUrl) {
        // 去掉 http://，拆出服务名和路径
        String str = requestUrl.substring(requestUrl.indexOf("//")+2);
        String serviceName = str.substring(0,str.indexOf("/"));
        String url = str.substring(str.indexOf("/")+1);
        return restructUri(serviceName,url);
    }

    private URI restructUri(String serviceName, String requestUrl) {
        ServiceInstance server = loadBalancerClient.choose(serviceName);
        String host = server.getHost();
        int port = server.getPort();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(URL_SCHEMA).append("://");
            sb.append(host);
            // A negative port is left out, so the URI falls back to the scheme's default port.
            if (port >= 0) {
                sb.append(":").append(port);
            }
            // Adds a separating slash only when the caller's path does not already start with one.
            if (StringUtils.startsWith(requestUrl,"/")){
                sb.append(requestUrl);
            } else {
                sb.append("/").append(requestUrl);
            }

            return new URI(sb.toString());
        } catch (Exception e) {
            // A URI syntax error becomes an IllegalArgumentException naming the path; inside the
            // retry lambda it is retried like any other exception.
            logger.error("restructUri exception: {}", ExceptionUtils.getStackTrace(e));
            throw new IllegalArgumentException("restructUri exception, requestUrl = " + requestUrl, e);
        }
    }

    /**
     * Fills outbound headers from the servlet request bound to the current thread; with none
     * bound, it uses the current WebUser instead, so calls from non-request threads still carry
     * identity, trace id and language.
     */
    public void setHeader(HttpHeaders head) {


        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();

        if (attributes == null) {
            logger.info("request attributes is null, start take user's info from webUser ");
            WebUser webUser = WebUser.getCurrentUser();
            if (webUser != null) {
                logger.info("X-Auth-User:{}, language:{}", webUser.getInfo().orElse( ""), webUser.getLanguage());
                head.add("X-Auth-User", webUser.getInfo().orElse( ""));
                // Looks up the MDC entry whose key is the value returned by
                // EnvUtil.getCurrentTraceId(), read from this thread's MDC.
                head.add("traceId", MDC.get(EnvUtil.getCurrentTraceId()));
                head.add("Client-Language", EnvUtil.getCurrentLanguage());
            }
        } else {
            HttpServletRequest request = attributes.getRequest();
            Enumeration<String> names = request.getHeaderNames();
            // Copies every inbound header not in filterName; getHeader yields only the first value
            // of a repeated header.
            if (names != null) {
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    if (filterName.stream().noneMatch(name::equalsIgnoreCase)) {
                        String value = request.getHeader(name);
                        head.add(name, value);
                    }
                }
            }
        }

    }


}
