/*
 * The start, with Robolectric standing in for the Android device: it resolves the manifest's
 * launcher activity and launches it as Android does, does the host's part for what the launch
 * reaches (runs and binds the download service it starts, launches the activity it starts), and
 * prints what each screen shows and what was started. -Dobb=present places the main expansion
 * file first. Run by the README's start command, outside the normal test run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher activity: " + main.getComponent().getClassName());
		if ("present".equals(System.getProperty("obb"))) {
			File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.torvotix.xfile/main.8.com.torvotix.xfile.obb");
			obb.getParentFile().mkdirs();
			try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
				// The placed file only has the expected length and its bytes are all zero, unlike
				// a real expansion file, so only code that checks its size or presence sees it as
				// right.
				file.setLength(142050944);
			}
			System.out.println("placed " + obb + " (" + obb.length() + " bytes)");
		}
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).create();
		Activity activity = controller.get();
		Intent service = shadowOf(activity).getNextStartedService();
		if (service != null) {
			System.out.println("started service: " + service.getComponent().getClassName());
			// The service gets one start with flags 0 and start id 1, as Android gives to a first
			// start.
			Service running = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
					.create().startCommand(0, 1).get();
			// onBind is called here before any client binds, and its binder answers every later
			// bindService for that component, whereas Android calls onBind only when a client
			// first binds.
			shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), running.onBind(service));
		}
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		show(activity);
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("started activity: " + next.getComponent().getClassName());
			show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
		}
	}

	static void show(Activity activity) {
		boolean keepOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
		System.out.println("screen of " + activity.getClass().getSimpleName() + (activity.isFinishing() ? ", finishing" : "")
				+ (keepOn ? ", kept on" : "") + ":");
		View content = activity.findViewById(android.R.id.content);
		ViewGroup group = (ViewGroup) content;
		if (group.getChildCount() == 0) System.out.println("  (nothing: the engine's view is not rebuilt)");
		for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i), "  ");
	}

	static void show(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) line += " " + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof ProgressBar) line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
		if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
