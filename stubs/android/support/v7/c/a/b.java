// Stand-in for the support library's AppCompatResources under its ProGuard name
// android.support.v7.c.a.b: a(Context, int) loads a colour state list (framework
// Context.getColorStateList).
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;

public final class b {

	public static ColorStateList a(Context context, int resId) {
		return context.getColorStateList(resId);
	}
}
