// Stand-in for data binding's android.databinding.ObservableInt: an int holder whose value is the
// field a (its ProGuard name).
package android.databinding;

public class ObservableInt {

	public int a;

	public ObservableInt() {
	}

	public ObservableInt(int value) {
		a = value;
	}
}
