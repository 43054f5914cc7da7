/*
 * Base activity whose onCreate adds FLAG_KEEP_SCREEN_ON, so the screen stays on while any
 * subclass's window is showing.
 */
package cc.makeblock.mbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class BaseActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	protected void onResume() {
		super.onResume();
	}

}
