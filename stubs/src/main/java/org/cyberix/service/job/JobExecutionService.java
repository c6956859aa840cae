// Stand-in for the Cyberix platform: job execution state of this node (the host marks the running instances).
package org.cyberix.service.job;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cyberix.model.jobs.JobInstance;

@ApplicationScoped
public class JobExecutionService {

    private final Set<JobInstance> running = ConcurrentHashMap.newKeySet();

    public boolean isJobRunningOnThis(JobInstance jobInstance) {
        return jobInstance != null && running.contains(jobInstance);
    }

    /** Stand-in only: the host marks an instance running (true) or stopped (false) on this node. */
    public void setRunning(JobInstance jobInstance, boolean isRunning) {
        if (isRunning) running.add(jobInstance);
        else running.remove(jobInstance);
    }
}
