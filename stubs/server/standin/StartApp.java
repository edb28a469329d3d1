// The app's start here: under Robolectric, with the stand-in server up, launches LogoActivity as
// the launcher does, follows the screens it opens to the main screen, prints the texts each one
// shows and saves a picture of the main screen as target/main-screen.png.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldaro.newmedia.activity.LogoActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@BeforeClass
	public static void server() {
		StandInServer.ensureStarted();
	}

	@Test
	public void start() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Activity screen = Robolectric.buildActivity(LogoActivity.class).setup().get();
		for (int step = 0; step < 10 && !screen.getClass().getSimpleName().equals("MainActivity"); step++) {
			System.out.println("== " + screen.getClass().getSimpleName() + "\n" + texts(screen.getWindow().getDecorView()));
			Intent next = null;
			for (int i = 0; i < 200 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				next = shadowOf(screen).getNextStartedActivity();
				if (next == null && screen.getClass().getSimpleName().equals("GuideActivity"))
					screen.findViewById(com.taldaro.newmedia.activity.R.id.btn_start).performClick();
				Thread.sleep(50);
			}
			screen = (Activity) Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		}
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getSimpleName() + "\n" + texts(root));
		Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/main-screen.png");
	}

	/** All the texts the view tree shows, one a line. */
	public static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
