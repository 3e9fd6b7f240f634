package com.linkedin.audiencenetwork.core

/**
 * Names the SDK module that a dependency belongs to.
 */
@MustBeDocumented
public annotation class ModuleType(val value: String)
