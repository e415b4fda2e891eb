/*
 * Supplies SWT images looked up by a string key, such as an image file name.
 */
package obbebex.swt;

import org.eclipse.swt.graphics.Image;

/** 名前から画像を提供します。 */
public interface ImageProvider
{
	Image getImage(String key);
}
