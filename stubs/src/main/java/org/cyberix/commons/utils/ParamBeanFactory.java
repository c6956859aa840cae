// Stand-in for the Cyberix platform: CDI bean giving the configuration properties.
package org.cyberix.commons.utils;

public class ParamBeanFactory {
    private static final ParamBean INSTANCE = new ParamBean();

    public ParamBean getInstance() { return INSTANCE; }
}
