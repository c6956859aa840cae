// Stand-in for the Cyberix platform: a job instance (plain class).
package org.cyberix.model.jobs;

public class JobInstance {
    private String code;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
}
