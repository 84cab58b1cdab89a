/*
 * Drives the Consul re-registration checks by hand. Each test builds the auto-configuration with a
 * mocked registration and Consul client, fetches the check bean and calls run() on a new inner
 * RetryConnect instead of waiting for the scheduler. Re-registration shows as stop() followed by
 * start() on the registration. The default check decides from the heartbeat time alone. The war
 * check asks Consul for passing instances of the service and re-registers when its own instance is
 * missing or the query fails.
 */
package com.drararix.microservice.retry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.drararix.commons.util.HeartHealthUtil;
import com.drararix.microservice.config.MicroserviceAutoConfiguration;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.health.model.HealthService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistration;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * RetryConnectConsul and WarRetryConnectConsul: each check is run once, as the scheduled task runs it, against a mocked registration
 * and Consul client.
 */
class RetryConnectConsulTest {

    /**
     * Mocks are per test instance, so verify counts only this test's calls.
     */
    private final ConsulAutoServiceRegistration registration = mock(ConsulAutoServiceRegistration.class);
    private final ConsulClient client = mock(ConsulClient.class);
    /**
     * spring.application.name=demo is the name the war check queries; ConsulDiscoveryProperties
     * keeps its defaults, including the 10 s health-check interval.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(MicroserviceAutoConfiguration.class))
            .withPropertyValues("spring.application.name=demo")
            .withBean(ConsulAutoServiceRegistration.class, () -> registration)
            .withBean(ConsulClient.class, () -> client)
            .withBean(LoadBalancerClient.class, () -> mock(LoadBalancerClient.class))
            .withBean(AutoServiceRegistrationProperties.class)
            .withBean(ConsulDiscoveryProperties.class, () -> new ConsulDiscoveryProperties(new InetUtils(new InetUtilsProperties())));

    /**
     * The heartbeat is static and shared by all tests, so it is put back to 0, meaning none seen.
     */
    @AfterEach
    void reset() {
        HeartHealthUtil.setLastHeartHealthTime(0);
    }

    /**
     * InOrder requires stop before start; the reverse order fails.
     */
    private void assertReRegistered() {
        InOrder order = inOrder(registration);
        order.verify(registration).stop();
        order.verify(registration).start();
    }

    private void assertNotReRegistered() {
        verify(registration, never()).stop();
        verify(registration, never()).start();
    }

    @Test
    void staleHeartbeatReRegisters() {
        // interval 10 s: a heartbeat older than 27 s is stale
        HeartHealthUtil.setLastHeartHealthTime(System.currentTimeMillis() - 28_000);
        runner.run(context -> {
            // The inner class needs an outer instance, hence the qualified new; run() executes on
            // the test thread.
            context.getBean(RetryConnectConsul.class).new RetryConnect().run();
            assertThat(context).doesNotHaveBean(WarRetryConnectConsul.class);
        });
        assertReRegistered();
    }

    @Test
    void healthCheckRecordsAFreshHeartbeat() {
        runner.run(context -> {
            context.getBean("heartbeatHealthIndicator", HealthIndicator.class).health();
            assertThat(HeartHealthUtil.getLastHeartHealthTime()).isCloseTo(System.currentTimeMillis(), within(1000L));
            context.getBean(RetryConnectConsul.class).new RetryConnect().run();
        });
        assertNotReRegistered();
    }

    /**
     * Each run closes its context when it returns, so both schedulers read inside must be shut
     * down by the time of the assertion.
     */
    @Test
    void closingTheContextStopsEitherScheduledCheck() {
        List<Object> schedulers = new ArrayList<>();
        runner.run(context -> schedulers.add(ReflectionTestUtils.getField(context.getBean(RetryConnectConsul.class), "scheduler")));
        runner.withPropertyValues("commons.consul.retry.war=true")
                .run(context -> schedulers.add(ReflectionTestUtils.getField(context.getBean(WarRetryConnectConsul.class), "scheduler")));
        assertThat(schedulers).hasSize(2).allMatch(scheduler -> ((ExecutorService) scheduler).isShutdown());
    }

    /**
     * Heartbeat 0 means none seen yet, and the check must not treat it as very old.
     */
    @Test
    void noHeartbeatYetDoesNothing() {
        runner.run(context -> context.getBean(RetryConnectConsul.class).new RetryConnect().run());
        assertNotReRegistered();
    }

    /**
     * Builds the war variant, asserts the default check is absent, and runs its check once.
     */
    private void runWarCheck() {
        runner.withPropertyValues("commons.consul.retry.war=true").run(context -> {
            assertThat(context).doesNotHaveBean(RetryConnectConsul.class);
            context.getBean(WarRetryConnectConsul.class).new RetryConnect().run();
        });
    }

    /**
     * Meant for use inside when(): the matchers register with Mockito and this call is what gets
     * stubbed. The String cast picks the overload whose tag is a single String.
     */
    private Response<List<HealthService>> query() {
        return client.getHealthServices(any(), (String) isNull(), anyBoolean(), any(), any());
    }

    /**
     * Stubs Consul to answer with exactly one passing instance that has the given id; the other
     * Response arguments are fixed values.
     */
    private void consulLists(String instanceId) {
        HealthService.Service service = new HealthService.Service();
        service.setId(instanceId);
        HealthService health = new HealthService();
        health.setService(service);
        List<HealthService> passing = Collections.singletonList(health);
        when(query()).thenReturn(new Response<>(passing, 1L, true, 1L));
    }

    @Test
    void listedInstanceIsLeftAlone() {
        runner.withPropertyValues("commons.consul.retry.war=true").run(context -> {
            WarRetryConnectConsul retry = context.getBean(WarRetryConnectConsul.class);
            // The stub is installed once the context is up, using the id from retry.newService(),
            // so the check finds its own instance in the list.
            consulLists(retry.newService().getId());
            retry.new RetryConnect().run();
        });
        // untagged, so asked for without a tag, under the name the instance registered with
        verify(client).getHealthServices(eq("demo"), (String) isNull(), eq(true), any(), any());
        assertNotReRegistered();
    }

    @Test
    void unlistedInstanceReRegisters() {
        // One passing instance exists but under another id, so this instance counts as missing.
        consulLists("other-instance");
        runWarCheck();
        assertReRegistered();
    }

    @Test
    void failingConsulReRegisters() {
        // A failing query is handled like being unlisted; the exception does not end the check.
        when(query()).thenThrow(new IllegalStateException("consul down"));
        runWarCheck();
        assertReRegistered();
    }
}
