// Stand-in for the Cyberix platform: counters and messages of one job run (plain class).
package org.cyberix.model.jobs;

public class JobExecutionResultImpl {
    private JobInstance jobInstance;
    private long nbOk, nbError, nbWarning;
    private final StringBuilder report = new StringBuilder();

    public synchronized void registerSucces() { nbOk++; }
    public synchronized void registerError(String msg) { nbError++; report.append(msg).append('\n'); }
    public synchronized void registerWarning(String msg) { nbWarning++; report.append(msg).append('\n'); }

    public synchronized long getNbItemsCorrectlyProcessed() { return nbOk; }
    public synchronized long getNbItemsProcessedWithError() { return nbError; }
    public synchronized long getNbItemsProcessedWithWarning() { return nbWarning; }
    public synchronized String getReport() { return report.toString(); }

    public JobInstance getJobInstance() { return jobInstance; }
    public void setJobInstance(JobInstance jobInstance) { this.jobInstance = jobInstance; }
}
