package garlato.playandlearn.littletraveller;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import garlato.playandlearn.littletraveller.miscellaneous.Error_Handler;
import garlato.playandlearn.littletraveller.miscellaneous.ImageObject;

public class FrontPanelStartTest {

	@Test
	public void startLoadsThenShowsEightStampsWithOnlyItalyAndLatinOpenUnpaid() throws Throwable {
		GameWindow.play(w -> {
			assertTrue(w.screen() instanceof FrontPanel);
			assertFalse(GameWindow.<Boolean>get(w.screen(), "resourses_loaded"));
			FrontPanel panel = w.frontPanel();
			w.frames(2);
			Array<ImageObject> stamps = GameWindow.get(panel, "stamps");
			assertEquals(8, stamps.size);
			for (ImageObject stamp : stamps)
				assertEquals(stamp.name, stamp.name.equals("Italy") || stamp.name.equals("Latin"), stamp.isActive());
			assertTrue(w.game.manager.isFinished());

			Preferences prefs = Gdx.app.getPreferences("BabyGame");
			assertTrue(prefs.getString("track").contains("FronPanel"));
			w.run(Error_Handler::new);
			assertEquals("the next start reads and blanks the record", "", prefs.getString("track"));
		});
	}
}
