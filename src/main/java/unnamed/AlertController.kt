package unnamed

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View

fun interface ClickAction {
    fun perform()
}

/** An alert dialog's buttons: a click sends the button's listener message, then message 1 dismisses the dialog. */
class AlertController(@JvmField val dialog: DialogInterface) {
    @JvmField var positiveButton: View? = null
    @JvmField var negativeButton: View? = null
    @JvmField var neutralButton: View? = null
    @JvmField var positiveMessage: Message? = null
    @JvmField var negativeMessage: Message? = null
    @JvmField var neutralMessage: Message? = null
    /**
     * Runs on the main looper; the BUTTON_* values are negative, so what 1 (dismiss) never clashes
     * with a button message.
     */
    @JvmField val handler = Handler(Looper.getMainLooper()) { m ->
        if (m.what == 1) (m.obj as DialogInterface).dismiss()
        else (m.obj as DialogInterface.OnClickListener).onClick(dialog, m.what)
        true
    }

    /** [which] is DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    fun setButton(which: Int, button: View, listener: DialogInterface.OnClickListener?) {
        // Without a listener the stored message is null.
        val message = listener?.let { handler.obtainMessage(which, it) }
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> { positiveButton = button; positiveMessage = message }
            DialogInterface.BUTTON_NEGATIVE -> { negativeButton = button; negativeMessage = message }
            else -> { neutralButton = button; neutralMessage = message }
        }
        button.setOnClickListener(ClickDispatcher(this, 1))
    }
}

/** A dialog that remembers whether it is cancelable and whether an outside touch cancels it. */
class SheetDialog(context: Context) : Dialog(context) {
    @JvmField var cancelable = true
    @JvmField var canceledOnTouchOutside = true
    @JvmField var canceledOnTouchOutsideSet = false

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        cancelable = flag
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
        // Letting an outside touch cancel also makes the dialog cancelable, matching what Dialog
        // itself does.
        if (cancel) cancelable = true
        canceledOnTouchOutside = cancel
        // Marks that the outside-touch flag was set explicitly and not left at its default.
        canceledOnTouchOutsideSet = true
    }
}

open class StateToggle {
    @JvmField var state = 1

    open fun setState(state: Int) {
        this.state = state
    }
}
