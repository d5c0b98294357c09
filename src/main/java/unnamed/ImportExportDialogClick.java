/*
 * Click listener for MainActivity with two modes. Kind 0 opens a dialog offering import, export
 * and create-new archive choices, and any other kind shows an alert whose title, message and OK
 * label come from idiom text entries.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.nothingsecure.MainActivity;
import com.nothingsecure.R;

public final class ImportExportDialogClick implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final IdiomStore idioms;

    public ImportExportDialogClick(MainActivity mainActivity, IdiomStore idioms, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.idioms = idioms;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                Dialog dialog = new Dialog(mainActivity);
                View content = TextWriter.showDialogView(mainActivity, R.layout.dialog_select_im_ex, dialog);
                TextView textView = content.findViewById(R.id.info);
                View importView = content.findViewById(R.id.import_archive);
                View exportView = content.findViewById(R.id.export_archive);
                View createView = content.findViewById(R.id.create_new_a);
                // Texts are looked up by index; the info text, alert title and alert message use
                // the activity's idiom store, while the OK label uses the store passed to this
                // listener.
                textView.setText(mainActivity.getA_idioms().text(42));
                // Create and import both use ArchiveDialogClick, but they pass the dialog and
                // activity in opposite orders, which selects different constructors.
                createView.setOnClickListener(new ArchiveDialogClick(dialog, mainActivity));
                // Export uses DialogAction with kind 2 and receives this listener's idiom store.
                exportView.setOnClickListener(new DialogAction(mainActivity, dialog, this.idioms, 2));
                importView.setOnClickListener(new ArchiveDialogClick(mainActivity, dialog));
                return;
            default:
                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mainActivity);
                AlertParams alertParams = alertDialogBuilder.params;
                alertParams.title = mainActivity.getA_idioms().text(15);
                alertParams.message = mainActivity.getA_idioms().text(16);
                String okText = this.idioms.text(0);
                OkClickListener okClickListener = new OkClickListener();
                alertParams.positiveButtonText = okText;
                alertParams.positiveButtonListener = okClickListener;
                alertDialogBuilder.create().show();
                return;
        }
    }
}
