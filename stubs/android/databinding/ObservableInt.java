// Stand-in for data binding's android.databinding.ObservableInt: an int holder read with get()
// (it tells no observers).
package android.databinding;

public class ObservableInt {

	private int value;

	public ObservableInt() {
	}

	public ObservableInt(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}
}
