package leclerc.siplec.ccpro.utils.scripts;

import jakarta.enterprise.inject.spi.CDI;

/**
 * Gives access to the container's services.
 */
public interface ServiceAble {

    default <T> T getServiceInterface(Class<T> type) {
        return CDI.current().select(type).get();
    }
}
