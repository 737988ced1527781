/*
 * isPreview answers only what setPreview stored, false by default.
 */
package valrarix._engine20;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the system's wallpaper manager's part in WallpaperService.Engine: no system
 * attaches engines here, so isPreview() answers what the run set with setPreview.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
	private boolean preview;

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	@Implementation
	protected boolean isPreview() {
		return preview;
	}
}
