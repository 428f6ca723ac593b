// Stand-in for the host framework's action annotation (com.taurus), which cannot be had.
package com.taurus.core.routes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a controller method as the action named value(); validate() is for the interceptor. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionKey {

	String value();

	int validate();
}
