/*
 * Marker for holder content types mapped to and from JSON.
 */
package org.obleria.pkidm.holder;

public interface HolderContent {
    
}
