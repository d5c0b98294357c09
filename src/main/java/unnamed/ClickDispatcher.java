/*
 * One click listener serving several target types, chosen by the kind code fixed at construction:
 * 0 runs a ClickAction, 1 handles an AlertController button, 2 cancels a SheetDialog on an outside
 * touch, 3 flips a StateToggle between states 1 and 2, and any other code collapses a Toolbar's
 * action view. The target is cast to the type its kind expects, so a mismatched pair throws
 * ClassCastException on the first click.
 */
package unnamed;

import android.content.res.TypedArray;
import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public final class ClickDispatcher implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public ClickDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                ((ClickAction) target).perform();
                break;
            case 1:
                AlertController controller = (AlertController) target;
                Message message = null;
                // Only the clicked button with a stored message sends one, and Message.obtain
                // sends a copy so the stored template can be reused on later clicks.
                if (v == controller.positiveButton && controller.positiveMessage != null) {
                    message = Message.obtain(controller.positiveMessage);
                } else if (v == controller.negativeButton && controller.negativeMessage != null) {
                    message = Message.obtain(controller.negativeMessage);
                } else if (v == controller.neutralButton && controller.neutralMessage != null) {
                    message = Message.obtain(controller.neutralMessage);
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // Sent on every click, even when the button had no message, carrying the
                // controller's dialog with what-code 1.
                controller.handler.obtainMessage(1, controller.dialog).sendToTarget();
                break;
            case 2:
                SheetDialog sheetDialog = (SheetDialog) target;
                if (sheetDialog.cancelable && sheetDialog.isShowing()) {
                    // The theme's close-on-touch-outside attribute is read only once, defaulting
                    // to true, and then cached behind the set flag.
                    if (!sheetDialog.canceledOnTouchOutsideSet) {
                        TypedArray attributes = sheetDialog.getContext().obtainStyledAttributes(new int[]{android.R.attr.windowCloseOnTouchOutside});
                        sheetDialog.canceledOnTouchOutside = attributes.getBoolean(0, true);
                        attributes.recycle();
                        sheetDialog.canceledOnTouchOutsideSet = true;
                    }
                    if (sheetDialog.canceledOnTouchOutside) {
                        sheetDialog.cancel();
                        break;
                    }
                }
                break;
            case 3:
                StateToggle toggle = (StateToggle) target;
                // Any state other than 1 or 2 is left unchanged.
                if (toggle.state == 2) {
                    toggle.setState(1);
                    break;
                } else if (toggle.state == 1) {
                    toggle.setState(2);
                    break;
                }
                break;
            default:
                // Collapses the Toolbar's expanded action view; without one there is nothing to do.
                ((Toolbar) target).collapseActionView();
                return;
        }
    }
}
