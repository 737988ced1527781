package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * <code>ListPreference</code> that shows an icon for the selected value.
 * The icon is the drawable named after a prefix and the value, where the
 * prefix defaults to the preference's key.
 */
public class ListPreferenceWithIcon extends ListPreference
implements Preference.OnPreferenceChangeListener {

	private String    iconPrefix = "";
	private ImageView iconView;


	public ListPreferenceWithIcon(Context context, AttributeSet atts) {
		super(context, atts);
		TypedArray a = context.obtainStyledAttributes(atts, R.styleable.ListPreferenceWithIcon);
		// Index 0 is the icon prefix attribute; when it is absent the preference key is the
		// prefix.
		iconPrefix = a.getString(0);
		if ( iconPrefix == null )
			iconPrefix = getKey();
		a.recycle();
	}


	public ListPreferenceWithIcon(Context context) {
		super(context);
		iconPrefix = getKey();
	}


	@Override
	protected View onCreateView(ViewGroup parent) {

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) // Android 2.3
			this.setWidgetLayoutResource(R.layout.listpreferencewithicon_widget_23);
		else {
			this.setWidgetLayoutResource(R.layout.listpreferencewithicon_widget);
		}
		View view = super.onCreateView(parent);
		iconView = (ImageView) view.findViewById(R.id.listpreference_icon);

		setOnPreferenceChangeListener(this);
		// Shows the icon for the current value at once, since the listener only fires on later
		// changes; iconView must be assigned before this call.
		onPreferenceChange(this, getValue());

		return view;
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// For prefix "theme" and value "dark" this looks up the drawable "theme_dark" in the app's
		// own package. Without a prefix, the key given by now is the prefix.
		String fullIconName = (iconPrefix != null ? iconPrefix : getKey()) + "_" + newValue;
		Resources res       = getContext().getResources();
		int imageResource   = res.getIdentifier(fullIconName, "drawable", getContext().getPackageName());
		iconView.setImageResource(imageResource);
		return true;
	}

}
