package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * A callback class to handle different callbacks for the core library.
 */
class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {
    // Service scope is used to tie all the long-running jobs triggered by service.
    // This scope helps in avoiding memory leaks and manages the lifecycle of jobs.
    private val defaultContextScope = CoroutineScope(SupervisorJob() + defaultCoroutineContext)

    /**
     * Only the TRIM_MEMORY_UI_HIDDEN level runs the callback; every other trim level is ignored.
     */
    override fun onTrimMemory(level: Int) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            logger.debug(TAG, { "onTrimMemory: app UI is hidden" })

            // The scope uses a SupervisorJob, so a failing callback run does not cancel the scope,
            // and later UI-hidden events can still launch.
            defaultContextScope.launch {
                callback()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onLowMemory() {
    }

    companion object {
        const val TAG = "AppComponentCallback"
    }
}
