/*
 * Starts the game on the desktop through LWJGL3: main builds the MainModule and a window
 * configuration and hands both to Lwjgl3Application, which opens the window and then calls the
 * module's create on its render thread.
 */
package garlato.playandlearn.littletraveller;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.Locale;

/**
 * The desktop start: does the phone's part of AndroidLauncher (the game with the package name
 * and the device language, billing set up once Gdx.app exists) in a window at half the world
 * size. It sets no MyGameCallback.
 */
public class DesktopLauncher {

	public static void main(String[] args) {
		new Lwjgl3Application(game(), config());
	}

	public static MainModule game() {
		return new MainModule("garlato.playandlearn.littletraveller", Locale.getDefault().getLanguage()) {
			@Override
			public void create() {
				init_purchase();
				super.create();
			}
		};
	}

	public static Lwjgl3ApplicationConfiguration config() {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("garlato.playandlearn.littletraveller");
		config.setWindowedMode(960, 600);
		config.setWindowPosition(0, 0);
		return config;
	}
}
