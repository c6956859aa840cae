// Stand-in for the Cyberix platform: the EJB timer service (interval timers calling the bean's @Timeout method).
package org.cyberix.standin;

import jakarta.ejb.ScheduleExpression;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerHandle;
import jakarta.ejb.TimerService;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class StandInTimerService implements TimerService {

    private final Object bean;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-timer");
        t.setDaemon(true);
        return t;
    });

    public StandInTimerService(Object bean) {
        this.bean = bean;
    }

    @Override
    public Timer createTimer(long initialDuration, long intervalDuration, Serializable info) {
        Method timeout = timeoutMethod();
        StandInTimer timer = new StandInTimer(info);
        // Failures are only logged and later runs still fire, and no transaction wraps the call;
        // an EJB container by default runs the timeout in a new transaction and retries a failed
        // one at least once.
        timer.future = executor.scheduleAtFixedRate(() -> {
            try {
                if (timeout.getParameterCount() == 1) timeout.invoke(bean, timer);
                else timeout.invoke(bean);
            } catch (Exception e) {
                LoggerFactory.getLogger(StandInTimerService.class).warn("timeout of " + bean.getClass().getName() + " failed", e);
            }
        }, initialDuration, intervalDuration, TimeUnit.MILLISECONDS);
        return timer;
    }

    private Method timeoutMethod() {
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Timeout.class)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalStateException("no @Timeout method on " + bean.getClass().getName());
    }

    @Override
    public Timer createTimer(long duration, Serializable info) {
        // Every creation method except the interval one above, and both timer listings, throw
        // here, unlike a container's TimerService.
        throw new UnsupportedOperationException();
    }

    @Override
    public Timer createSingleActionTimer(long duration, TimerConfig timerConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Timer createIntervalTimer(long initialDuration, long intervalDuration, TimerConfig timerConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Timer createTimer(Date expiration, Serializable info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Timer createSingleActionTimer(Date expiration, TimerConfig timerConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Timer createTimer(Date initialExpiration, long intervalDuration, Serializable info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Timer createIntervalTimer(Date initialExpiration, long intervalDuration, TimerConfig timerConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Timer createCalendarTimer(ScheduleExpression schedule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Timer createCalendarTimer(ScheduleExpression schedule, TimerConfig timerConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Timer> getTimers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Timer> getAllTimers() {
        throw new UnsupportedOperationException();
    }

    /** A timer carrying its info. */
    static class StandInTimer implements Timer {
        private final Serializable info;
        private ScheduledFuture<?> future;

        StandInTimer(Serializable info) {
            this.info = info;
        }

        @Override
        public Serializable getInfo() {
            return info;
        }

        @Override
        public void cancel() {
            future.cancel(false);
        }

        @Override
        public long getTimeRemaining() {
            return future.getDelay(TimeUnit.MILLISECONDS);
        }

        @Override
        public Date getNextTimeout() {
            return new Date(System.currentTimeMillis() + getTimeRemaining());
        }

        @Override
        public boolean isPersistent() {
            // This is always false here, whereas a container makes timers created by createTimer
            // with Serializable info persistent across restarts.
            return false;
        }

        @Override
        public boolean isCalendarTimer() {
            return false;
        }

        @Override
        public ScheduleExpression getSchedule() {
            throw new UnsupportedOperationException();
        }

        @Override
        public TimerHandle getHandle() {
            throw new UnsupportedOperationException();
        }
    }
}
