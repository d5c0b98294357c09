/*
 * Callback that receives a loading dialog and its status text view and starts a background save on
 * the activity's lifecycle scope, using the IO dispatcher. It hands both arguments to a
 * PasswordSetupContinuation built with mode 1, together with the title and description inputs,
 * entry, dialog and image view captured at construction. The work itself happens in that
 * continuation, so nothing is saved until the coroutine runs.
 */
package unnamed;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.imageview.ShapeableImageView;
import com.nothingsecure.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Dispatchers;

public final class ArchiveSaveAction implements Function2<Object, Object, Object> {

    public final MainActivity activity;
    public final EditText titleInput;
    public final EditText descriptionInput;
    public final ConfigHolder entry;
    public final Dialog dialog;
    public final ShapeableImageView imageView;

    public ArchiveSaveAction(MainActivity mainActivity, EditText titleInput, EditText descriptionInput, ConfigHolder entry, Dialog dialog, ShapeableImageView shapeableImageView) {
        this.activity = mainActivity;
        this.titleInput = titleInput;
        this.descriptionInput = descriptionInput;
        this.entry = entry;
        this.dialog = dialog;
        this.imageView = shapeableImageView;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Dialog loadDialog = (Dialog) obj;
        TextView statusView = (TextView) obj2;
        // getClass() on each argument throws NullPointerException for a null dialog or view before
        // any coroutine is launched.
        loadDialog.getClass();
        statusView.getClass();
        MainActivity mainActivity = this.activity;
        KtUtils.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), new PasswordSetupContinuation(1, mainActivity, statusView, this.titleInput, this.descriptionInput, this.entry, this.dialog, this.imageView, loadDialog));
        return Unit.INSTANCE;
    }
}
