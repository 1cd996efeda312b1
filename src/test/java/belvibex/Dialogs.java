/*
 * Test helpers that drive Swing windows the way a user would. when starts a polling thread that
 * waits for a dialog to show and then acts inside it on the event thread. It must be called before
 * the call that opens a modal dialog, because that call blocks; answer builds on it for
 * JOptionPane. click and edt run lookups and presses on the event thread, recordBrowser swaps the
 * browser for a script that logs what it is given, and waitForText and flush wait for those
 * effects.
 */
package belvibex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// テスト用：モーダルダイアログを利用者の代わりに操作する
public class Dialogs {

	// 次に表示されるダイアログの中から type の部品を探し、EDT で action を実行する
	public static <T> void when(Class<T> type, Consumer<T> action) {
		Thread thread = new Thread(() -> {
			// Polls up to 200 times at 50 ms, about ten seconds. If nothing appears the thread
			// ends silently, and the test then fails on the missing effect.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					// Only showing Dialog windows are searched, depth first, for the first
					// component of the requested type.
					T found = w instanceof Dialog && w.isShowing() ? find(w, type) : null;
					if (found instanceof JOptionPane && ((JOptionPane) found).getValue() != JOptionPane.UNINITIALIZED_VALUE) {
						continue;	// 閉じかけのダイアログ
					}
					if (found != null) {
						// The action runs on the event thread, where Swing state may be changed.
						// The poller stops after the first match, so each call to when handles one
						// dialog.
						SwingUtilities.invokeLater(() -> action.accept(found));
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so a poller still waiting does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	// 次に表示される JOptionPane に value で答える（入力ダイアログなら input を入れる）
	public static void answer(Object value, String input) {
		when(JOptionPane.class, pane -> {
			if (input != null) {
				// Takes the first text field in the pane, depth first. postActionEvent fires its
				// action listeners as Enter would, and only then does setValue close the pane with
				// value.
				JTextField field = find(pane, JTextField.class);
				field.setText(input);
				field.postActionEvent();
			}
			pane.setValue(value);
		});
	}

	/**
	 * Pre-order search: returns c itself when it matches, otherwise the first match among its
	 * descendants, or null.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// 表示中のウィンドウ（ポップアップメニューを含む）から text の項目を探して押す
	public static boolean click(String text) {
		// A one-element array, because the lambda cannot assign a local. Once a window reports a
		// press, the remaining windows are skipped.
		boolean[] clicked = {false};
		edt(() -> {
			for (Window w : Window.getWindows()) {
				if (!clicked[0] && w.isShowing()) {
					clicked[0] = click(w, text);
				}
			}
		});
		return clicked[0];
	}

	// 利用者の操作と同じく EDT で実行する
	public static void edt(Runnable r) {
		// invokeAndWait cannot be called from the event thread, so on that thread the task runs
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			// Interruption and exceptions from the task are rethrown unchecked, so callers need no
			// throws clause.
			throw new RuntimeException(e);
		}
	}

	static boolean click(Component c, String text) {
		// Menu items are AbstractButtons too, so popup menu entries are found. The text must match
		// exactly and the button must be showing.
		if (c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText())) {
			((AbstractButton) c).doClick();
			return true;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				if (click(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	// ブラウザの代わりに、渡された URL をファイルへ書くスクリプトを FileEditPanel.browserPath に設定する
	public static File recordBrowser(File dir) throws Exception {
		File log = new File(dir, "browser.log");
		File script = new File(dir, "browser.sh");
		// The script appends its first argument as one line, so each opened URL or path becomes a
		// line of the log. It needs /bin/sh.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" >> " + log.getAbsolutePath() + "\n");
		script.setExecutable(true);
		FileEditPanel.browserPath = script.getAbsolutePath();
		return log;
	}

	public static String waitForText(File file) throws Exception {
		// Waits at most 100 times 50 ms, about five seconds, for the file to gain content. A file
		// that never appears yields "".
		for (int i = 0; i < 100 && file.length() == 0; i++) {
			Thread.sleep(50);
		}
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	// EDT に積まれた処理を済ませる
	public static void flush() {
		// The empty task is queued behind every event already posted, so returning means those
		// events have run.
		edt(() -> {});
	}
}
