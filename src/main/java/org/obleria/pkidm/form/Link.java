/*
 * Field of type "link" with display text and an href, which the two-argument constructor leaves
 * null.
 */
package org.obleria.pkidm.form;

public class Link extends Field {
	public String text;
	public String href;

	public Link(String id, String text, String href) {
		this.id = id;
		this.type = "link";
		this.text = text;
		this.href = href;
	}

	public Link(String id, String text) {
		this(id, text, null);
	}

}
