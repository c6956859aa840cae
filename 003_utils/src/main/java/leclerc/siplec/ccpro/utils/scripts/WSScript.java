package leclerc.siplec.ccpro.utils.scripts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holder of the context a web-service call hands to the services.
 */
public class WSScript {

    /** A web-service call's answer: a status and a body (the error message, or the result's fields). */
    public static class WSContext {

        private int status;
        private Object body;

        public void setPortalError(int status, String message) {
            this.status = status;
            this.body = message;
        }

        public void setPortalResponse(PortalResult result) {
            this.status = result.status;
            this.body = result.fields;
        }

        public int getStatus() {
            return status;
        }

        public Object getBody() {
            return body;
        }

        public static class PortalResult {

            public final int status;
            public final Map<String, Object> fields = new LinkedHashMap<>();

            private PortalResult(int status) {
                this.status = status;
            }

            public static PortalResult success(int status) {
                return new PortalResult(status);
            }

            public PortalResult addField(String name, Object value) {
                fields.put(name, value);
                return this;
            }
        }
    }
}
