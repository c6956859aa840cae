/*
 * Immutable outcome of handling one item, tagged by ResultType, with a message and a code that
 * only error results fill. Success and skip have shared constant instances, while each error
 * builds a new object.
 */
package leclerc.siplec.ccpro.utils.scripts;

/**
 * Outcome of handling one item: success, skip, or error with a message and an optional code.
 */
public class HandlingResult {

    public enum ResultType {SUCCESS, ERROR, SKIP}

    /**
     * Shared instances, but CreationResult builds its own SUCCESS and SKIP objects, so test with
     * isSuccess or isSkip rather than by identity.
     */
    public static final HandlingResult SUCCESS = new HandlingResult(ResultType.SUCCESS, null, null);
    public static final HandlingResult SKIP = new HandlingResult(ResultType.SKIP, null, null);

    public final ResultType type;
    public final String error;
    public final String code;

    protected HandlingResult(ResultType type, String error, String code) {
        this.type = type;
        this.error = error;
        this.code = code;
    }

    public static HandlingResult error(String msg) {
        return error(msg, null);
    }

    /**
     * code is optional; error(msg) passes null.
     */
    public static HandlingResult error(String msg, String code) {
        return new HandlingResult(ResultType.ERROR, msg, code);
    }

    public boolean isSuccess() {
        return type == ResultType.SUCCESS;
    }

    public boolean isError() {
        return type == ResultType.ERROR;
    }

    public boolean isSkip() {
        return type == ResultType.SKIP;
    }
}
