package unnamed

import androidx.work.Logger

/**
 * These tags get the work library's prefix, so they can be filtered together with its logs.
 */
object TrackerLog { val TAG: String = Logger.tagWithPrefix("ConstraintTracker") }
object NetworkConstraintLog { val TAG: String = Logger.tagWithPrefix("NetworkRequestConstraintController") }
object ForegroundLog { val TAG: String = Logger.tagWithPrefix("WorkForegroundRunnable") }
object WorkerWrapperLog { val TAG: String = Logger.tagWithPrefix("WorkerWrapper") }
object ProcessorLog { val TAG: String = Logger.tagWithPrefix("Processor") }
