/*
 * Posts to a service named in the host part of a URL: the name is resolved to one instance through
 * the load balancer and the body is sent once with the injected RestTemplate, with no retry.
 * postForObject splits the URL, setHeader copies the inbound servlet request's headers except
 * those in the static filterName set, and restructUri builds the instance URI, throwing
 * BizException when no instance is found or the URI cannot be built. The JSON response is read as
 * a String and parsed with a TypeReference.
 */
package com.drararix.microservice.rest;

import cn.hutool.core.collection.ConcurrentHashSet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.drararix.commons.ex.BizException;
import com.drararix.commons.util.JsonUtil;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class WqRestClient {

    private static final Logger log = LoggerFactory.getLogger(WqRestClient.class);

    @Autowired
    private LoadBalancerClient loadBalancerClient;
    @Autowired
    private RestTemplate restTemplate;

    private Set<String> serializeFilterUrl = new HashSet<>();


    /**
     * filterName is static, so it is initialized before this constructor runs even though it is
     * declared below; every instance adds to the same set.
     */
    public WqRestClient() {
        WqRestClient.filterName.add("content-length");
    }

    private static final String URL_SCHEMA = "http";

    public <T> T postForObject(String url, Object request, TypeReference<T> valueTypeRef) {
        log.info("request service start, requestUrl:{}, param: {}", url, JsonUtil.toJson(request));
        url = url.replaceAll("http://", "");
        // With no slash after the service name, index is -1 and substring throws
        // StringIndexOutOfBoundsException.
        int index = url.indexOf("/");
        String serviceName = url.substring(0, index);
        String requestUrl = url.substring(index);
        HttpHeaders head = new HttpHeaders();
        setHeader(head);
        HttpEntity entry = new HttpEntity(request, head);
        LocalDateTime beginTime = LocalDateTime.now();
        // Read as a String so JsonUtil can apply the generic TypeReference afterwards; any
        // RestTemplate exception propagates unchanged to the caller.
        String str = restTemplate.postForObject(restructUri(serviceName, requestUrl), entry, String.class);
        // Logs the whole response body at info level.
        log.info("postForObject result = {}", str);
        T response = JsonUtil.toObject(str, valueTypeRef);
        Long timeConsuming = Duration.between(beginTime, LocalDateTime.now()).toMillis();
        log.info("request service end, duration:{}ms", timeConsuming);
        return response;
    }

    public static Set<String> filterName = new ConcurrentHashSet<>();

    /**
     * With no request bound to the thread, no inbound headers are forwarded and the call goes out
     * with an empty header set.
     */
    public void setHeader(HttpHeaders head) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();

        if (attributes == null) {
            log.info("request attributes is null!");
        } else {
            HttpServletRequest request = attributes.getRequest();
            Enumeration<String> names = request.getHeaderNames();

            if (names != null) {
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    // Names match ignoring case, as HTTP header names do.
                    if (filterName.stream().noneMatch(name::equalsIgnoreCase)) {
                        // getHeader yields only the first value of a repeated header.
                        String value = request.getHeader(name);
                        head.add(name, value);
                    }
                }
            }
        }

    }

    private URI restructUri(String serviceName, String requestUrl) {
        ServiceInstance server = loadBalancerClient.choose(serviceName);
        // Checked here so a missing service becomes a BizException naming it rather than a failure
        // on getHost.
        if (server == null) {
            log.error("restructUri null,serviceName={}", serviceName);
            throw new BizException("can not find service,serviceName = " + serviceName);
        }
        String host = server.getHost();
        int port = server.getPort();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(URL_SCHEMA).append("://");
            sb.append(host);
            // A negative port is left out of the URI.
            if (port >= 0) {
                sb.append(":").append(port);
            }
            if (StringUtils.startsWith(requestUrl, "/")) {
                sb.append(requestUrl);
            } else {
                sb.append("/").append(requestUrl);
            }

            return new URI(sb.toString());
        } catch (Exception e) {
            log.error("restructUri exception: {}", ExceptionUtils.getStackTrace(e));
            // The original exception is only logged; the thrown BizException carries the service
            // name but not the cause.
            throw new BizException("find service error,serviceName = " + serviceName);
        }
    }

    /**
     * Replaces the set reference; the caller's set is kept as given, not copied.
     */
    public void setSerializeFilterUrl(Set<String> serializeFilterUrl) {
        this.serializeFilterUrl = serializeFilterUrl;
    }
}
