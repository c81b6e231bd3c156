// Stand-in for AndroidX Data Binding's DataBindingComponent (androidx.databinding), which no
// registry serves here.
package androidx.databinding;

public interface DataBindingComponent {
}
