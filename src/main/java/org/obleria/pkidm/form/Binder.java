package org.obleria.pkidm.form;

import java.util.ArrayList;

/**
 * Keeps field-to-object bindings in the order they were registered; from() and to() walk them in
 * that order.
 */
public class Binder<T> {
	private Class<T> clazz;
	private ArrayList<Binding<T, ?>> bindings = new ArrayList<Binding<T, ?>>();

	public Binder(Class<T> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Shortcut for forField() plus bind(); the binding is registered before getter and setter are
	 * set.
	 */
	public <F> Binding<T, F> bind(HasValue<F> fld, ValueProvider<T, F> getter, Setter<T, F> setter) {
		Binding<T, F> b = forField(fld);
		b.bind(getter, setter);
		return b;
	}

	public <F> Binding<T, F> forField(HasValue<F> fld) {
		Binding<T, F> b = new Binding<T, F>(fld);
		this.bindings.add(b);
		return b;
	}

	/**
	 * Copies every bound getter value from source into its form field. Each binding needs a getter
	 * first.
	 */
	public void from(T source) {
		this.bindings.forEach(b -> b.setField(source));
	}

	/**
	 * Writes every form field value into destination through its setter. Each binding needs a
	 * setter first.
	 */
	public void to(T destination) {
		this.bindings.forEach(b -> b.getField(destination));
	}

	/**
	 * Compares the form content with the destination. The method is helpful for
	 * checking which fields in the form has been changed from the last edit.
	 * 
	 * @param destination
	 * @return true if there are changes in the form.
	 */
	public boolean hasChanged(T destination) {
		boolean hasChanged = false;
		// No early exit, so the getter of every binding runs even after a change is found.
		for (Binding<T, ?> b : bindings) {
			if (b.hasChanged(destination)) {
				hasChanged = true;
			}
		}
		return hasChanged;
	}

	/**
	 * Connects the form field with the destination object.
	 * 
	 * @param <U> The data type of the form field.
	 */
	public class Binding<TT, U> {
		/**
		 * Has its own type parameter TT; Binder always creates it with TT equal to T.
		 */
		HasValue<U> field;
		ValueProvider<TT, U> getter;
		Setter<TT, U> setter;

		Binding(HasValue<U> field) {
			this.field = field;
		}

		Binding(HasValue<U> field, ValueProvider<TT, U> getter, Setter<TT, U> setter) {
			this.field = field;
			this.getter = getter;
			this.setter = setter;
		}

		/**
		 * Connects the form field with the destination object by getter and setter.
		 * 
		 * @param getter
		 * @param setter
		 */
		public void bind(ValueProvider<TT, U> getter, Setter<TT, U> setter) {
			this.getter = getter;
			this.setter = setter;
		}

		/**
		 * Connects the form field to the destination object by the getter function.
		 * 
		 * @param getter
		 */
		public void bind(ValueProvider<TT, U> getter) {
			this.getter = getter;
		}

		void setField(TT source) {
			field.setValue(getter.apply(source));
		}

		void getField(TT destination) {
			setter.accept(destination, field.getValue());
		}

		/**
		 * A null field value never counts as a change, whatever the getter returns.
		 */
		public boolean hasChanged(TT source) {
			return field.getValue() != null && !field.getValue().equals(getter.apply(source));
		}
	}
}
