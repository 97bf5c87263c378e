package kd.fi.gl.finalprocess.service;

import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;

/**
 * Base of the services that work on one period-end scheme.
 */
public abstract class AbstractEndingProcessingService {

    /**
     * One service instance is bound to one scheme. Subclasses reach it only through getScheme.
     */
    private final AbstractEndingProcessScheme scheme;

    protected AbstractEndingProcessingService(AbstractEndingProcessScheme scheme) {
        this.scheme = scheme;
    }

    public AbstractEndingProcessScheme getScheme() {
        return scheme;
    }
}
