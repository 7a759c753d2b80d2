package garlato.playandlearn.littletraveller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's GL check: Robolectric has no EGL, so AndroidGraphics' check answers GL 2.0 is there. */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {

	@Implementation
	protected boolean checkGL20() {
		return true;
	}
}
