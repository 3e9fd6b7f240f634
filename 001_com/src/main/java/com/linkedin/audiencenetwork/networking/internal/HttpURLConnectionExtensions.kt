package com.linkedin.audiencenetwork.networking.internal

/**
 * Scope of HttpURLConnection helpers for [HttpURLConnectionServiceImpl]; it holds none yet.
 */
internal object HttpURLConnectionExtensions
