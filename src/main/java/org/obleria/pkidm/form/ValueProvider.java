/*
 * Named Function from B to U, usable as a lambda or method reference target.
 */
package org.obleria.pkidm.form;

import java.util.function.Function;

@FunctionalInterface 
public interface ValueProvider<B, U> extends Function<B, U> {

}
