package com.linkedin.audiencenetwork.core.data

/**
 * Marks the data classes that the SDK stores, caches and sends.
 */
public interface DataModel
