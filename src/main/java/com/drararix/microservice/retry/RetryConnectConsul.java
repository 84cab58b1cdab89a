/*
 * Watches the time of the last heart-health signal and, when it is too old, stops and restarts the
 * Consul auto-registration so the instance registers again. afterSingletonsInstantiated schedules
 * the inner RetryConnect task on a one-thread scheduler, and destroy shuts that scheduler down;
 * the task's counters are read and written only on that thread.
 */
package com.drararix.microservice.retry;

import com.drararix.commons.util.HeartHealthUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistration;

public class RetryConnectConsul implements SmartInitializingSingleton, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(RetryConnect.class);

    /**
     * 自动注册到consul
     */
    private ConsulAutoServiceRegistration consulAutoServiceRegistration;


    /**
     * Seconds; both the schedule period and the staleness limit are 2 × this + 7 seconds.
     */
    private int healthCheckInterval;


    /**
     * task
     */
    private final ScheduledExecutorService scheduler;
    private final Runnable reRegisterRunnable;
    private ScheduledFuture<?> reRegisterHandle;

    public RetryConnectConsul(ConsulAutoServiceRegistration consulAutoServiceRegistration, int healthCheckInterval) {
        this.consulAutoServiceRegistration = consulAutoServiceRegistration;
        this.healthCheckInterval = healthCheckInterval;
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.reRegisterRunnable = new RetryConnect();
    }

    @Override
    public void afterSingletonsInstantiated() {
        // First check after 10 seconds. Example: an interval of 10 gives a period of 27 seconds.
        this.reRegisterHandle = this.scheduler.scheduleAtFixedRate(reRegisterRunnable, 10, (healthCheckInterval * 2 + 7), TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // Cancels the periodic check, so a closed context is not registered again.
        this.scheduler.shutdown();
    }


    /**
     * 重新注册线程
     */
    class RetryConnect implements Runnable {
        /**
         * 连续失败次数
         */
        private int failureTime = 0;
        /**
         * 上一次心跳时间
         */
        private long lastTime = 0;

        private long currentTime = 0;

        private long intervalTime = 0;


        @Override
        public void run() {
            lastTime = HeartHealthUtil.getLastHeartHealthTime();
            // A value of 0 is treated as no heartbeat yet, and the check is skipped.
            if (lastTime == 0) {
                return;
            }
            currentTime = System.currentTimeMillis();
            // Deadline in milliseconds: with an interval of 10 and lastTime T, re-registration
            // starts once the current time exceeds T + 27000.
            intervalTime = lastTime + healthCheckInterval * 2 * 1000 + 7 * 1000;
            try {
                if (currentTime > intervalTime) {
                    logger.info("currentTime:{} > intervalTime:{}, service stop, need Retry", currentTime, intervalTime);
                    // Stopped first, then started again, to run the registration anew.
                    consulAutoServiceRegistration.stop();
                    logger.info("re register to consul");
                    consulAutoServiceRegistration.start();
                    logger.info("register success");
                } else {
                    // one success, failureTime set to zero
                    failureTime = 0;
                }
            } catch (Exception e) {
                // Catching here keeps the fixed-rate schedule alive, since a task that throws is
                // not run again. The consecutive-failure count sets the log level: from the fourth
                // failure on, only the message is logged, at error.
                failureTime++;
                if (failureTime > 3) {
                    logger.error("re register failure time {}, ex msg:{}", failureTime, e.getMessage());
                } else {
                    logger.info("re register failure, ex:{}", ExceptionUtils.getStackTrace(e));
                }
            }
        }

    }

}
