package com.linkedin.audiencenetwork.core

/**
 * Names the SDK property that a String parameter holds.
 */
@MustBeDocumented
public annotation class SdkProperty(val value: String)
