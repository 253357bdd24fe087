// Stand-in for androidx's contract that requests one permission: the
// launcher's input is the permission, its result whether it was granted.
package androidx.fragment.app;

import androidx.activity.result.ActivityResultContract;

public final class v0_2 extends ActivityResultContract<String, Boolean> {
    public v0_2(int id) {
    }
}
