// Stand-in for the Cyberix platform: configuration properties (system properties here).
package org.cyberix.commons.utils;

public class ParamBean {
    public String getProperty(String key, String defaultValue) { return System.getProperty(key, defaultValue); }
}
