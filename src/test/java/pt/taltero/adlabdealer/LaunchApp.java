package pt.taltero.adlabdealer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): starts the replacement server, launches StartActivity as the phone's launcher does,
 * follows the app to the screen it settles on, prints that screen's texts and saves it as target/screen.png.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void start() throws Exception {
		AppDriver.freshServer();
		AppDriver app = new AppDriver();
		app.launch();
		app.settle();
		System.out.println("Screen: " + app.current.getClass().getSimpleName());
		for (String text : app.texts())
			System.out.println("  " + text);
		app.screenshot("target/screen.png");
		System.out.println("Saved target/screen.png");
	}
}
