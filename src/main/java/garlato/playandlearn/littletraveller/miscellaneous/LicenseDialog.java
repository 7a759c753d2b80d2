/*
 * Shows the about box as a centred image on its own Stage, which shares the game's batch. show and
 * hide flip to_show and the game's license_dialog_active flag, and render only acts and draws the
 * stage.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.viewport.Viewport;

import garlato.playandlearn.littletraveller.MainModule;

/**
 * The about box over the front panel. While shown it takes the input itself and any tap hides
 * it; the front panel then installs its own input again.
 */
public class LicenseDialog {
	public Stage stage;
	/**
	 * Set to true only by show and back to false by hide; nothing here draws the dialog by itself,
	 * so the caller checks this flag before calling render.
	 */
	public boolean to_show = false;
	/**
	 * The front panel's music, handed over once loading has ended.
	 */
	public Music background_music;

	private MainModule game;
	private Texture box;

	public LicenseDialog(Viewport viewport, World world, MainModule game) {
		this.game = game;
		stage = new Stage(viewport, game.batch);

		box = new Texture(Gdx.files.internal("about_dialog/box.png"));
		box.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		Image image = new Image(box);
		// Centres the box in the world, for example a 600-wide box in a 1920-wide world starts at
		// x = 660.
		image.setPosition((world.world_width - box.getWidth()) / 2, (world.world_height - box.getHeight()) / 2);
		stage.addActor(image);

		// The listener sits on the stage root, so it gets every touch on the stage, including
		// touches outside the box image. Returning true keeps the touch, so the stage also gets
		// the matching touchUp.
		stage.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				hide();
				return true;
			}
		});
	}

	public void show() {
		to_show = true;
		game.license_dialog_active = true;
		// From here on, touches go only to this stage; hide leaves Gdx.input as it is.
		Gdx.input.setInputProcessor(stage);
	}

	public void hide() {
		to_show = false;
		game.license_dialog_active = false;
	}

	public void render() {
		stage.act();
		stage.draw();
	}

	public void dispose() {
		// The Image does not own the texture, so the texture is freed here on its own, after the
		// stage that draws it.
		stage.dispose();
		box.dispose();
	}
}
