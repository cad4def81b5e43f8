package org.obleria.pkidm.subject;

/*
 * The subject has a context object that handles subject specific functions to be made available to end users.
 */
public interface SubjectContentView {
}
