/*
 * Caches images from the /images/ resource folder by file name. Each name is loaded once and the
 * same Image is returned afterwards. release disposes every cached image and empties the map, so
 * later getIcon calls load the images again.
 */
package obbebex.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** リソース /images/ の画像を一度だけ読み込んで共有します。 */
public class SharedProgramIcons
{
	private Display display;
	private Map<String, Image> icons = new HashMap<>();

	public SharedProgramIcons(Display display) {
		this.display = display;
	}

	public Image getIcon(String name) {
		Image image = this.icons.get(name);
		if (image == null) {
			try (InputStream in = getClass().getResourceAsStream("/images/" + name)) {
				image = new Image(this.display, in);
			} catch (IOException e) {
				// Only closing the stream throws IOException here; it is rethrown unchecked and
				// nothing is cached.
				throw new IllegalStateException(e);
			}
			this.icons.put(name, image);
		}
		return image;
	}

	public void release() {
		for (Image image : this.icons.values()) {
			image.dispose();
		}
		this.icons.clear();
	}
}
