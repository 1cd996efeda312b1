/*
 * Opens a window hosting a JWebServerPanel and a menu for choosing the folder used as document
 * root. The root starts as the working directory and changes only through initSetStartPath, which
 * logs each change to the panel's text area. Closing the window stops the panel and clears the
 * static frame reference.
 */
package server;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

// ローカルWebサーバーのウィンドウ（ドキュメントルートを持つ）
public class JWebServer implements AppPanelInterface {
	public static JFrame frame = null;	// 開いているサーバーウィンドウ（無ければ null）
	String currentLocalPath = System.getProperty("user.dir");	// ドキュメントルート
	JWebServerPanel panel;

	public static void newServerFrame() {
		final JWebServer server = new JWebServer();
		frame = new JFrame("JWebServer");
		// This must run before setMenu and the close handler, since both use the panel it stores.
		server.getNewContainer(frame.getContentPane());
		JMenuBar menuBar = new JMenuBar();
		server.setMenu(menuBar);
		frame.setJMenuBar(menuBar);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// windowClosed fires after the window is disposed; resetting frame to null marks
				// that no window is open.
				server.panel.stop();
				frame = null;
			}
		});
		frame.pack();
		frame.setVisible(true);
	}

	public Container getNewContainer(Container con) {
		panel = new JWebServerPanel(this);
		con.add(panel);
		return panel;
	}

	public Container getContainer() {
		return panel;
	}

	public String getMenuString() {
		return "ドキュメントルート";
	}

	public void setMenu(JMenuBar menuBar) {
		JMenu menu = new JMenu(getMenuString());
		JMenuItem item = new JMenuItem("フォルダ選択");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(currentLocalPath);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
					initSetStartPath(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		menu.add(item);
		menuBar.add(menu);
	}

	public boolean initSetStartPath(String str) {
		File dir = new File(str);
		// Missing paths and plain files leave the root unchanged and return false.
		if (!dir.isDirectory()) {
			return false;
		}
		currentLocalPath = dir.getAbsolutePath();
		panel.textArea.append("ドキュメントルート:" + currentLocalPath + "\r\n");
		return true;
	}
}
