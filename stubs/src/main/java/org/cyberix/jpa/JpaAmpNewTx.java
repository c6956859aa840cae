// Stand-in for the Cyberix platform: marks methods run in a new transaction (JpaAmpNewTxInterceptor).
package org.cyberix.jpa;

import jakarta.interceptor.InterceptorBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface JpaAmpNewTx {}
