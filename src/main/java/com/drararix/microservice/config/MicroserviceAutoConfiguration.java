/*
 * Wires the client and the Consul re-registration check from beans that Spring Cloud Consul
 * already made. At most one of the two re-registration beans exists, chosen by
 * commons.consul.retry.war. Neither is made when no ConsulAutoServiceRegistration bean is present.
 * Both are given the Consul health-check interval as whole seconds, and the heartbeat health
 * indicator is what refreshes the time they compare against.
 */
package com.drararix.microservice.config;

import com.drararix.commons.util.HeartHealthUtil;
import com.drararix.microservice.rest.RestClient;
import com.drararix.microservice.retry.RetryConnectConsul;
import com.drararix.microservice.retry.WarRetryConnectConsul;
import com.ecwid.consul.v1.ConsulClient;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.convert.DurationStyle;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

/**
 * Creates the load-balanced RestClient, the task that re-registers this service with Consul
 * (RetryConnectConsul, or WarRetryConnectConsul when commons.consul.retry.war=true), and the health
 * indicator that records each call of the health check as the heartbeat. Ordered last, so that Spring's
 * ConsulAutoServiceRegistration is there to be found.
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureOrder(Ordered.LOWEST_PRECEDENCE)
public class MicroserviceAutoConfiguration {

    @Bean
    public RestClient restClient() {
        return new RestClient();
    }

    /**
     * Every call to health() sets the heartbeat to now and reports UP; nothing else is checked, so
     * the stored time means only that health was polled recently.
     */
    @Bean
    public HealthIndicator heartbeatHealthIndicator() {
        return () -> {
            HeartHealthUtil.setLastHeartHealthTime(System.currentTimeMillis());
            return Health.up().build();
        };
    }

    /**
     * Matches when the property is absent or false; a value that is neither true nor false creates
     * neither bean.
     */
    @Bean
    @ConditionalOnBean(ConsulAutoServiceRegistration.class)
    @ConditionalOnProperty(name = "commons.consul.retry.war", havingValue = "false", matchIfMissing = true)
    public RetryConnectConsul retryConnectConsul(ConsulAutoServiceRegistration registration, ConsulDiscoveryProperties properties) {
        // The cast narrows the seconds to int, so the default 10 s interval gives 10.
        return new RetryConnectConsul(registration, (int) healthCheckSeconds(properties));
    }

    @Bean
    @ConditionalOnBean(ConsulAutoServiceRegistration.class)
    @ConditionalOnProperty(name = "commons.consul.retry.war", havingValue = "true")
    public WarRetryConnectConsul warRetryConnectConsul(ConsulAutoServiceRegistration registration, ConsulDiscoveryProperties properties,
            ConsulClient client, ApplicationContext context, ObjectProvider<HeartbeatProperties> heartbeatProperties,
            AutoServiceRegistrationProperties autoServiceRegistrationProperties) {
        // getIfAvailable supplies a default HeartbeatProperties when the context has none.
        return new WarRetryConnectConsul(registration, properties, client, context, heartbeatProperties.getIfAvailable(HeartbeatProperties::new),
                autoServiceRegistrationProperties, healthCheckSeconds(properties));
    }

    /**
     * detectAndParse accepts simple forms such as 10s and ISO-8601 forms such as PT10S. getSeconds
     * drops any fraction, so 1500ms gives 1 and a sub-second interval gives 0.
     */
    private static long healthCheckSeconds(ConsulDiscoveryProperties properties) {
        return DurationStyle.detectAndParse(properties.getHealthCheckInterval()).getSeconds();
    }
}
