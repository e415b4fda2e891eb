/*
 * Button action that posts the feedback window's text as UTF-8 plain text to a fixed address. A
 * 200 response shows a thank-you dialog and closes the feedback shell unless keepOpen was set. Any
 * other status, or an I/O failure, shows an error dialog with "HTTP <status>" or the exception
 * text, and the shell stays open. The request runs on the thread delivering the selection, so the
 * UI waits for the answer.
 */
package obbebex.swt.logic;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

import obbebex.swt.SWTQualityFeedback;

/**
 * フィードバックの本文を作者のサイトへ HTTP POST で送ります。
 */
public class SWTQualityFeedbackSendAction
extends SelectionAdapter
{
	private static final MessageMap mm = MessageMap.getMessageMap();
	private static final Logger logger = Logger.getLogger(SWTQualityFeedbackSendAction.class);

	public static final String FEEDBACK_URL = "http://author.example/obbebex/feedback";

	private SWTQualityFeedback feedback;
	private boolean keepOpen;

	/** @param keepOpen true: 送信成功後も閉じない */
	public SWTQualityFeedbackSendAction(SWTQualityFeedback feedback, boolean keepOpen) {
		this.feedback = feedback;
		this.keepOpen = keepOpen;
	}

	public void widgetSelected(SelectionEvent event) {
		Shell shell = this.feedback.getShell();
		String error;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(FEEDBACK_URL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(this.feedback.getFeedbackText().getBytes("UTF-8"));
			}
			// Reading the response code completes the request; connection failures surface here or
			// earlier as IOException and go to the catch below.
			int status = conn.getResponseCode();
			conn.disconnect();
			if (status == HttpURLConnection.HTTP_OK) {
				SWTUtils.showInformation(shell, mm.get("SWTQualityFeedbackSendAction.thanks.title"),
						mm.get("SWTQualityFeedbackSendAction.thanks"));
				if (!this.keepOpen) shell.dispose();
				return;
			}
			// Reached only for non-200 statuses; a 404 gives "HTTP 404".
			error = "HTTP " + status;
		} catch (IOException e) {
			logger.error("Failed to send feedback.", e);
			error = e.toString();
		}
		SWTUtils.showError(shell, mm.get("SWTQualityFeedbackSendAction.failed", new Object[] {error}));
	}
}
