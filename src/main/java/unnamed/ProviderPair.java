/*
 * Immutable holder pairing an activity result contract with the callback that receives its result.
 */
package unnamed;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

public final class ProviderPair {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public ProviderPair(ActivityResultContract contract, ActivityResultCallback callback) {
        // getClass() throws NullPointerException for a null argument before anything is stored.
        callback.getClass();
        contract.getClass();
        this.callback = callback;
        this.contract = contract;
    }
}
