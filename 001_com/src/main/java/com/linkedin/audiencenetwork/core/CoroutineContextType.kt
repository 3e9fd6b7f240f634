package com.linkedin.audiencenetwork.core

/**
 * Names which coroutine context a parameter takes: DEFAULT, IO or MAIN.
 */
@MustBeDocumented
public annotation class CoroutineContextType(val value: String)
