package unnamed;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

public final class ProviderPair {
    public final ActivityResultCallback left;
    public final ActivityResultContract right;

    public ProviderPair(ActivityResultContract first, ActivityResultCallback second) {
        // These calls throw NullPointerException early, so neither field can ever hold null.
        second.getClass();
        first.getClass();
        this.left = second;
        this.right = first;
    }
}
