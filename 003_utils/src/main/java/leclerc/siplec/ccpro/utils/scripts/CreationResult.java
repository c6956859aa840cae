/*
 * Extends HandlingResult with a typed payload. ok carries the created object, while fail and skip
 * leave result null, so callers must check the type before reading it.
 */
package leclerc.siplec.ccpro.utils.scripts;

/**
 * A {@link HandlingResult} that carries the created object on success.
 */
public class CreationResult<T> extends HandlingResult {

    public final T result;

    /**
     * Private, so only the factories build instances; this keeps result null for every ERROR and
     * SKIP result.
     */
    private CreationResult(ResultType type, String error, String code, T result) {
        super(type, error, code);
        this.result = result;
    }

    public static <T> CreationResult<T> ok(T result) {
        return new CreationResult<>(ResultType.SUCCESS, null, null, result);
    }

    public static <T> CreationResult<T> fail(String msg) {
        return fail(msg, null);
    }

    public static <T> CreationResult<T> fail(String msg, String code) {
        return new CreationResult<>(ResultType.ERROR, msg, code, null);
    }

    public static <T> CreationResult<T> skip() {
        return new CreationResult<>(ResultType.SKIP, null, null, null);
    }
}
