package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

// Lets Java start a suspend block.
object KtUtils {
    /**
     * JvmStatic lets Java call KtUtils.launch directly. The block runs in the given context.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext, block: PasswordSetupContinuation) =
        scope.launch(context) { block() }
}
