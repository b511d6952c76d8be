// Stand-in for Glide's module discovery: finds the modules an app declares in its manifest as
// <meta-data android:name="<module class>" android:value="GlideModule"/> inside <application>,
// creates them and applies them to a new GlideBuilder.
package com.bumptech.glide.d;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.GlideBuilder;

public final class ManifestParser {

	private static final String GLIDE_MODULE_VALUE = "GlideModule";

	private ManifestParser() {
	}

	public static GlideBuilder configure(Context context) {
		GlideBuilder builder = new GlideBuilder();
		Bundle metaData;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			metaData = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Unable to find metadata to parse GlideModules", e);
		}
		if (metaData != null) {
			for (String key : metaData.keySet()) {
				if (GLIDE_MODULE_VALUE.equals(metaData.get(key))) {
					newModule(key).a(builder);
				}
			}
		}
		return builder;
	}

	private static a newModule(String className) {
		try {
			return (a) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new RuntimeException("Unable to instantiate GlideModule " + className, e);
		}
	}
}
