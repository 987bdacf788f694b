package android.databinding;

/** The component that bindings take; the app binds through no adapter that needs one. */
public interface DataBindingComponent {
}
