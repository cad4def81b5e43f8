/*
 * Read and write access to a single value, used by Binder's bindings.
 */
package org.obleria.pkidm.form;

public interface HasValue<T> {
	void setValue(T t);

	T getValue();
}
