/*
 * A Swing panel that runs a small HTTP listener on the port typed into its text field, switched on
 * and off by one button. Pressing the button while no ServerSocket is held opens one and starts
 * this panel's run method on a background thread as the accept loop. Pressing it again closes the
 * socket and clears the field, which ends that loop. Each accepted connection gets its own thread,
 * which hands the socket and this panel to HttpServer and closes the socket when that returns.
 * Start and stop messages are appended to the text area.
 */
package server;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

// ローカルWebサーバーの操作パネル：ポート指定、開始・停止、ログ表示
class JWebServerPanel extends JPanel implements ActionListener, Runnable {
	static final long serialVersionUID = 31L;
	/**
	 * Host object; its currentLocalPath is reported as the document root when the server starts.
	 */
	JWebServer panelInterface;
	JTextArea textArea = new JTextArea();
	/**
	 * All four check boxes start selected. They are package fields, so code that is handed this
	 * panel can read them.
	 */
	JCheckBox chkサーバーACCEPT情報 = new JCheckBox("ACCEPT情報", true);
	JCheckBox chkクライアント要求情報 = new JCheckBox("クライアント要求情報", true);
	JCheckBox chkサーバー応答情報 = new JCheckBox("サーバー応答情報", true);
	JCheckBox chk特別JavaCGI利用 = new JCheckBox("特別JavaCGI利用", true);
	JTextField txtPort = new JTextField("8080", 5);
	JButton btnStart = new JButton("開始");
	/**
	 * Null exactly while the server is stopped: a failed start leaves it null and stop sets it
	 * back. actionPerformed uses this to choose between start and stop.
	 */
	ServerSocket serverSocket;

	/**
	 * The top area has two rows, first the port field and button, then the check boxes. The
	 * scrolling log fills the rest of the panel.
	 */
	JWebServerPanel(JWebServer panelInterface) {
		this.panelInterface = panelInterface;
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(640, 400));
		JPanel north = new JPanel(new GridLayout(2, 1));
		JPanel start = new JPanel();
		start.add(new JLabel("ポート"));
		start.add(txtPort);
		start.add(btnStart);
		north.add(start);
		JPanel checks = new JPanel();
		checks.add(chkサーバーACCEPT情報);
		checks.add(chkクライアント要求情報);
		checks.add(chkサーバー応答情報);
		checks.add(chk特別JavaCGI利用);
		north.add(checks);
		add(north, BorderLayout.NORTH);
		add(new JScrollPane(textArea), BorderLayout.CENTER);
		btnStart.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		if (serverSocket == null) {
			start();
		} else {
			stop();
		}
	}

	/**
	 * The port text is trimmed before parsing, so " 8080 " works. A non-number or a port already
	 * in use throws, is shown in an error dialog and leaves serverSocket null, so the button still
	 * reads 開始. Port 0 lets the system pick a free port, which the log line reports through
	 * getLocalPort.
	 */
	void start() {
		try {
			serverSocket = new ServerSocket(Integer.parseInt(txtPort.getText().trim()));
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.toString(), "サーバー開始失敗", JOptionPane.ERROR_MESSAGE);
			return;
		}
		textArea.append("サーバー開始 Port:" + serverSocket.getLocalPort()
				+ ", ドキュメントルート:" + panelInterface.currentLocalPath + "\r\n");
		btnStart.setText("停止");
		// The accept loop runs off the event thread, so the window stays responsive while accept
		// blocks.
		new Thread(this).start();
	}

	void stop() {
		if (serverSocket == null) {
			return;
		}
		try {
			// Closing makes the blocked accept in run throw, which is how the loop is told to end.
			// A close error is ignored because the field is cleared either way.
			serverSocket.close();
		} catch (IOException ex) {
		}
		serverSocket = null;
		textArea.append("サーバー停止\r\n");
		btnStart.setText("開始");
	}

	// 受け付けた接続ごとに HttpServer で処理する
	public void run() {
		// Kept in a local because stop nulls the field, so the loop keeps testing the socket it
		// was started with. After the close, accept throws an IOException that is swallowed, and
		// then isClosed ends the loop.
		ServerSocket listen = serverSocket;
		while (!listen.isClosed()) {
			try {
				final Socket socket = listen.accept();
				new Thread() {
					public void run() {
						// try-with-resources closes the connection after HttpServer's constructor
						// returns or throws. Failures are only printed, so one bad connection
						// leaves the accept loop running.
						try (Socket s = socket) {
							new HttpServer(s, JWebServerPanel.this);
						} catch (Exception ex) {
							System.out.println(ex.toString());
						}
					}
				}.start();
			} catch (IOException ex) {
			}
		}
	}
}
