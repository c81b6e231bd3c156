// Stand-in for AndroidX Data Binding's ViewDataBinding (androidx.databinding), which no registry
// serves here: the base type of generated bindings.
package androidx.databinding;

public abstract class ViewDataBinding {
}
