package org.obleria.pkidm.form;

import java.util.function.BiConsumer;

/**
 * Represents an operation that is used for setting the value from a form field
 * to a destination object.
 *
 * @see ValueProvider
 */
@FunctionalInterface
public interface Setter<B, U> extends BiConsumer<B, U> {
}
