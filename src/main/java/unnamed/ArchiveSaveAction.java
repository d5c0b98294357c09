package unnamed;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.nothingsecure.MainActivity;

public final class ArchiveSaveAction implements gt {

    public final MainActivity activity;
    public final EditText titleInput;
    public final EditText descriptionInput;
    public final ConfigHolder filterState;
    public final Dialog dialog;
    public final ShapeableImageView imageView;

    public ArchiveSaveAction(MainActivity mainActivity, EditText titleInput, EditText descriptionInput, ConfigHolder configHolder, Dialog dialog, ShapeableImageView shapeableImageView) {
        this.activity = mainActivity;
        this.titleInput = titleInput;
        this.descriptionInput = descriptionInput;
        this.filterState = configHolder;
        this.dialog = dialog;
        this.imageView = shapeableImageView;
    }

    @Override
    public final Object g(Object obj, Object obj2) {
        Dialog dialog = (Dialog) obj;
        TextView textView = (TextView) obj2;
        int i = MainActivity.MODE;
        dialog.getClass();
        textView.getClass();
        MainActivity mainActivity = this.activity;
        // The work is moved to the IO dispatcher inside the activity's lifecycle scope, so it is
        // cancelled when the activity is destroyed.
        KtUtils.launch(Scopes.lifecycleScope(mainActivity), DispatcherPool.io, 0, new PasswordSetupContinuation(mainActivity, textView, this.titleInput, this.descriptionInput, this.filterState, this.dialog, this.imageView, dialog, null), 2);
        return UnitValue.INSTANCE;
    }
}
