/*
 * Checks periodically that Consul lists this instance as passing and, if not, stops and restarts
 * the auto-registration. The constructor builds a NewService from the discovery properties to
 * learn the instance id and service name. afterSingletonsInstantiated schedules RetryConnect every
 * heartbeat TTL seconds after a 10-second delay, and destroy shuts the one-thread scheduler down.
 * RetryConnect.check queries Consul's health endpoint, and run re-registers whenever check returns
 * false, including when the query itself fails.
 */
package com.drararix.microservice.retry;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistration;
import org.springframework.context.ApplicationContext;

/**
 * Re-registers when Consul's passing instances of this service, filtered by the first tag if any,
 * do not include this instance's id.
 */
public class WarRetryConnectConsul implements SmartInitializingSingleton, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(RetryConnect.class);

    /**
     * 自动注册到consul
     */
    private ConsulAutoServiceRegistration consulAutoServiceRegistration;

    private long healthCheckInterval;

    private final ConsulDiscoveryProperties properties;
    private final ConsulClient client;
    /**
     * Built once in the constructor; check reads only its id and name, so property changes after
     * construction do not reach it.
     */
    private NewService newService;
    private ApplicationContext applicationContext;
    private final HeartbeatProperties heartbeatProperties;
    private AutoServiceRegistrationProperties autoServiceRegistrationProperties;


    /**
     * task
     */
    private final ScheduledExecutorService scheduler;
    private final Runnable reRegisterRunnable;
    private ScheduledFuture<?> reRegisterHandle;

    public WarRetryConnectConsul(ConsulAutoServiceRegistration consulAutoServiceRegistration, ConsulDiscoveryProperties properties, ConsulClient client, ApplicationContext applicationContext, HeartbeatProperties heartbeatProperties, AutoServiceRegistrationProperties autoServiceRegistrationProperties, long healthCheckInterval) {
        this.consulAutoServiceRegistration = consulAutoServiceRegistration;
        this.properties = properties;
        this.client = client;
        this.applicationContext = applicationContext;
        this.heartbeatProperties = heartbeatProperties;
        this.autoServiceRegistrationProperties = autoServiceRegistrationProperties;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.reRegisterRunnable = new RetryConnect();
        // Must come after the fields newService reads (properties, applicationContext,
        // heartbeatProperties, autoServiceRegistrationProperties) have been assigned, as they are
        // above.
        this.newService = newService();
        this.healthCheckInterval = healthCheckInterval;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // The period is the heartbeat TTL in seconds, giving one check per TTL window.
        this.reRegisterHandle = this.scheduler.scheduleAtFixedRate(reRegisterRunnable, 10, heartbeatProperties.getTtlValue(), TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // Cancels the periodic check, so a closed context is not registered again.
        this.scheduler.shutdown();
    }

    /**
     * Service of the properties.
     *
     * @return a {@link NewService} which will be used to register
     */
    public NewService newService() {
        NewService service = new NewService();
        // Id from ConsulAutoRegistration.getInstanceId; check compares Consul's entries against
        // this value.
        service.setId(ConsulAutoRegistration.getInstanceId(this.properties, applicationContext));

        if (!this.properties.isPreferAgentAddress()) {
            // register with the configured hostname unless the agent address is preferred
            service.setAddress(this.properties.getHostname());
        }

        service.setName(ConsulAutoRegistration.getAppName(this.properties, applicationContext.getEnvironment()));
        service.setTags(ConsulAutoRegistration.createTags(this.properties));
        // A health check is attached only when a port is configured.
        if (this.properties.getPort() != null) {
            service.setPort(this.properties.getPort());
            ConsulAutoRegistration.setCheck(service, autoServiceRegistrationProperties, this.properties, applicationContext, this.heartbeatProperties);
        }
        return service;
    }

    /**
     * 重新注册线程
     */
    class RetryConnect implements Runnable {

        @Override
        public void run() {
            try {
                // Any false result, whether the instance is missing or the query failed, triggers
                // a full stop and start.
                if (!check()) {
                    consulAutoServiceRegistration.stop();
                    logger.info("re register to consul");
                    consulAutoServiceRegistration.start();
                    logger.info("register success");
                }
            } catch (Exception e) {
                // Caught so the fixed-rate task keeps running; the failure is logged at info with
                // its stack trace and tried again on the next tick.
                logger.info("re register failure, ex:{}", ExceptionUtils.getStackTrace(e));
            }
        }

        /**
         * Returns true only when some passing instance returned for this service name, filtered by
         * the first tag when one exists, has the same id as newService.
         */
        public boolean check() {
            try {
                String serviceId = newService.getId();
                // Only passing instances are returned.
                String tag = properties.getTags().isEmpty() ? null : properties.getTags().get(0);
                Response<List<HealthService>> listResponse = client.getHealthServices(newService.getName(), tag, true, QueryParams.DEFAULT, properties.getAclToken());
                // A null response or null value counts as not registered.
                if (listResponse != null) {
                    List<HealthService> list = listResponse.getValue();
                    if (list != null) {
                        for (HealthService healthService : list) {
                            if (healthService.getService().getId().equals(serviceId)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed Consul connection, is reported as not
                // registered.
                return false;
            }
            return false;
        }
    }
}
