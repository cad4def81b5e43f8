/*
 * Marker interface, without members, for holder objects the factories build.
 */
package org.obleria.pkidm.holder;

public interface Holder {
    
}
