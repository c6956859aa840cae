// Stand-in for the Cyberix platform: marker for methods run in a new transaction (no effect here).
package org.cyberix.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface JpaAmpNewTx {}
