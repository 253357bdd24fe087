// Stand-in for androidx.activity's contracts, with the one that requests one permission: the
// launcher's input is the permission, its result whether it was granted.
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {
    }
}
