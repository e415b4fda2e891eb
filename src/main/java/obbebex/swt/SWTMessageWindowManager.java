/*
 * Tracks the currently open sticky message windows, accessed by index.
 */
package obbebex.swt;

/** 開いているメッセージウィンドウの一覧。 */
public interface SWTMessageWindowManager
{
	int size();

	SWTMessageWindow get(int index);

	void add(SWTMessageWindow window);

	void remove(SWTMessageWindow window);
}
