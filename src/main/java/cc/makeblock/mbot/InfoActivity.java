/*
 * Fills the info screen from package data and string resources. The version label joins the app
 * name and the package's versionName. The update-log resource lines pass through UpdateLogBean,
 * tagged with the device's language, and are shown one per line.
 */
package cc.makeblock.mbot;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shows the app's name and version, and the update notes in the phone's language (English when
 * the notes have no translation for it).
 */
public class InfoActivity extends BaseActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry leaves the version blank, so the label still shows the app
			// name followed by a space.
			version = "";
		}
		((TextView) findViewById(R.id.textView_version)).setText(getString(R.string.app_name) + " " + version);

		UpdateLogBean updateLogBean = new UpdateLogBean();
		updateLogBean.setLanguage(Locale.getDefault().getLanguage());
		updateLogBean.setContentArrayList(new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.update_log))));
		((TextView) findViewById(R.id.textView_update_log)).setText(TextUtils.join("\n", updateLogBean.getContentArrayList()));
	}

}
