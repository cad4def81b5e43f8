package org.obleria.pkidm.subject;

/*
 * A Subject represents some entity that defines the namespaces ie. a Certificate issued
 * belongs to.
 */
public interface Subject {
}
