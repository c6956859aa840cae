package leclerc.siplec.ccpro.utils.scripts;

import org.cyberix.model.jobs.JobExecutionResultImpl;

/**
 * Holder of the context a job run hands to the services.
 */
public class JobScript {

    /** A job run's context: reports each item's outcome to the platform's execution result. */
    public static class JobContext {

        public final JobExecutionResultImpl result;

        public JobContext(JobExecutionResultImpl result) {
            this.result = result;
        }

        public void reportOK() {
            result.registerSucces();
        }

        public void reportKO(String msg) {
            result.registerError(msg);
        }

        public void reportWARN(String msg) {
            result.registerWarning(msg);
        }
    }
}
