/*
 * Stand-in for the Android support library's PreferenceManager: holds the fragment's screen,
 * inflates preference XML from res/xml and hands the default shared preferences on to the
 * framework's android.preference.PreferenceManager.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceManager {

	/** The screen shown by the fragment. */
	public PreferenceScreen mPreferenceScreen;

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Inflates the preference XML: the root's child elements become preferences of root, or of a
	 * new screen when root is null.
	 */
	public PreferenceScreen inflateFromResource(Context context, int xmlRes, PreferenceScreen root) {
		PreferenceScreen screen = root != null ? root : new PreferenceScreen();
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		AttributeSet attrs = Xml.asAttributeSet(parser);
		try {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// Only root children are kept; tags other than ListPreference become plain
				// Preferences, unlike the support inflater.
				if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					screen.add("ListPreference".equals(parser.getName())
							? new ListPreference(context, attrs) : new Preference(context, attrs));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new InflateException("Cannot inflate preferences", e);
		} finally {
			parser.close();
		}
		return screen;
	}
}
