// Stand-in for androidx.activity's result contract: the launcher's input type I and result type O.
package androidx.activity.result.contract;

public abstract class ActivityResultContract<I, O> {
}
