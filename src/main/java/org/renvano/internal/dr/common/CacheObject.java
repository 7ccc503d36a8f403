package org.renvano.internal.dr.common;

/**
 * Object stored in a cache of the sending cluster: a key or a value of a replicated entry.
 */
public interface CacheObject {
}
