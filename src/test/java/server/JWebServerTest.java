/*
 * Starts one JWebServer through its own frame on a temporary document root, then drives it over
 * raw sockets to check file serving, 404s for missing or outside-root paths, Java CGI classes run
 * through main or init, executable files and port handling, and also checks two helper classes
 * directly. startServer copies the CGI classes into the root, picks that root through the first
 * menu item with a canned file-chooser answer, and listens on port 0. The request helpers read the
 * real port from panel.serverSocket. All tests share the one server, panel and log, so tests that
 * clear a checkbox set it back straight after their request.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belvibex.Dialogs;

public class JWebServerTest {
	/**
	 * Used by hand rather than as a JUnit rule, so create and delete are called in startServer and
	 * closeWindow and the folder lives across all tests.
	 */
	static TemporaryFolder tmp = new TemporaryFolder();
	static File docRoot;
	static JWebServerPanel panel;

	// init(Object) で受け取ったサーバーから長さと boundary を返す CGI クラス
	public static class EchoCgi {
		/**
		 * The POST test expects "length=23 boundary=--xyz" for its 23-byte body sent with
		 * boundary=xyz, so the server hands over the boundary with "--" already prefixed.
		 */
		public void init(Object o) {
			HttpServerInterface server = (HttpServerInterface) o;
			server.setSendBodyData(("length=" + server.getContentLength() + " boundary=" + server.getBoundary()).getBytes());
		}
	}

	// 同時に二つ実行されても出力が混ざらないことを見る CGI クラス
	public static class SlowMain {
		/**
		 * The sleep lets two runs overlap; if they shared one captured stdout, a reply would hold
		 * interleaved lines instead of exactly "a\nb\n".
		 */
		public static void main(String[] args) throws Exception {
			System.out.println("a");
			Thread.sleep(300);
			System.out.println("b");
		}
	}

	// CGI のクラスファイルをドキュメントルートへ置く（/pkg.Name.class → pkg/Name.class）
	static void install(Class<?> c) throws Exception {
		// For example, server.JWebServerTest$EchoCgi becomes server/JWebServerTest$EchoCgi.class
		// under docRoot, while requests use the dotted name.
		String name = c.getName().replace('.', '/') + ".class";
		File f = new File(docRoot, name);
		f.getParentFile().mkdirs();
		try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		tmp.create();
		docRoot = tmp.newFolder("www");
		for (Class<?> c : new Class<?>[] {Encode.class, ErrorHtml.class, EchoCgi.class, SlowMain.class}) {
			install(c);
		}
		JWebServer.newServerFrame();
		panel = (JWebServerPanel) JWebServer.frame.getContentPane().getComponent(0);
		// The chooser opened by the menu item is answered with docRoot, so the following assertion
		// confirms the menu set the document root.
		Dialogs.when(JFileChooser.class, ch -> {
			ch.setSelectedFile(docRoot);
			ch.approveSelection();
		});
		Dialogs.edt(() -> JWebServer.frame.getJMenuBar().getMenu(0).getItem(0).doClick());
		assertEquals(docRoot.getAbsolutePath(), panel.panelInterface.currentLocalPath);
		// Port 0 makes the OS pick a free port, so the run never clashes with a fixed port.
		panel.txtPort.setText("0");
		panel.btnStart.doClick();
	}

	@AfterClass
	public static void closeWindow() {
		// Disposing the frame is expected to clear JWebServer.frame and close the listening
		// socket, which the assertions check.
		JWebServer.frame.dispose();
		Dialogs.flush();
		assertNull(JWebServer.frame);
		assertNull(panel.serverSocket);
		tmp.delete();
	}

	static String send(int port, String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = s.getInputStream();
			// Reads until the server closes the connection, so every test relies on the server
			// closing after each reply.
			return new String(in.readAllBytes());
		}
	}

	static String get(String path) throws Exception {
		return send(panel.serverSocket.getLocalPort(), "GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
	}

	@Test
	public void servesFileWithTypeAndMissingFileGets404() throws Exception {
		Files.writeString(new File(docRoot, "index.html").toPath(), "<p>hi</p>");
		// The query string must be ignored when finding the file but is logged as sent.
		String ok = get("/index.html?x=1");
		assertTrue(ok, ok.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(ok.contains("Content-Type: text/html\r\n"));
		assertTrue(ok.endsWith("\r\n\r\n<p>hi</p>"));
		String log = panel.textArea.getText();
		assertTrue(log.contains("ACCEPT Port"));
		assertTrue(log.contains("GET /index.html?x=1"));
		// 9 is the byte length of "<p>hi</p>".
		assertTrue(log.contains("body部:『9』byte送出"));

		panel.chkサーバー応答情報.setSelected(false);
		String missing = get("/none.txt");
		panel.chkサーバー応答情報.setSelected(true);
		assertTrue(missing.startsWith("HTTP/1.0 404 Not Found\r\n"));
		assertTrue(missing.contains("<html>") && missing.contains("none.txt"));
		// Only the log text added after the snapshot is checked, so earlier entries do not count.
		assertFalse(panel.textArea.getText().substring(log.length()).contains("HTTP HEAD"));

		Files.writeString(tmp.newFile("secret.txt").toPath(), "secret");
		// secret.txt sits in the temporary folder, the parent of www, so this path would reach it
		// if the server resolved ".." outside the root.
		String outside = get("/../secret.txt");
		assertTrue(outside, outside.startsWith("HTTP/1.0 404 Not Found\r\n"));
	}

	@Test
	public void javaCgiRunsMainOrInitAndReadsPostBody() throws Exception {
		// Keeps the original stream to prove CGI output capture puts System.out back.
		java.io.PrintStream out = System.out;
		String main = get("/server.Encode.class");
		assertTrue(main, main.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(main.contains("%5C%22no%5C%22=4"));
		assertTrue(out == System.out);

		String init = get("/server.ErrorHtml.class");
		assertTrue(init.contains("<body bgcolor=\"lightblue\""));
		assertTrue(init.endsWith("\">\nError</body>\n</html>"));

		String body = "--xyz\r\nfield\r\n--xyz--\r\n";
		String post = send(panel.serverSocket.getLocalPort(), "POST /server.JWebServerTest$EchoCgi.class HTTP/1.1\r\n"
				+ "Content-Type: multipart/form-data; boundary=xyz\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
		assertTrue(post, post.endsWith("length=" + body.length() + " boundary=--xyz"));
		assertTrue(panel.textArea.getText().contains("--xyz\r\nfield"));

		// ドキュメントルートに無いクラスは実行しない
		assertEquals("", get("/server.ByteArrayUtil.class"));

		// 同時の static main 実行でも、それぞれの出力だけが返り、System.out は元に戻る
		String[] replies = new String[2];
		// A failure is kept as text so the assertion message shows it.
		Thread other = new Thread(() -> {
			try {
				replies[1] = get("/server.JWebServerTest$SlowMain.class");
			} catch (Exception e) {
				replies[1] = e.toString();
			}
		});
		other.start();
		replies[0] = get("/server.JWebServerTest$SlowMain.class");
		other.join();
		assertTrue(replies[0], replies[0].endsWith("\r\n\r\na\nb\n"));
		assertTrue(replies[1], replies[1].endsWith("\r\n\r\na\nb\n"));
		assertTrue(out == System.out);
	}

	@Test
	public void javaCgiOffServesClassAsFile() throws Exception {
		Files.writeString(new File(docRoot, "server.Encode.class").toPath(), "class file");
		// Writes a plain file literally named server.Encode.class; with Java CGI off the dotted
		// URL maps to this file instead of running the installed class.
		panel.chk特別JavaCGI利用.setSelected(false);
		String reply = get("/server.Encode.class");
		panel.chk特別JavaCGI利用.setSelected(true);
		assertTrue(reply.endsWith("\r\n\r\nclass file"));
	}

	@Test
	public void exeRunsProgramAndSendsItsOutput() throws Exception {
		File exe = new File(docRoot, "hello.exe");
		// A shell script with an .exe name, so running it needs the executable bit and a shell.
		Files.writeString(exe.toPath(), "#!/bin/sh\necho exe output\n");
		exe.setExecutable(true);
		String reply = get("/hello.exe");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(reply.endsWith("\r\n\r\nexe output\n"));

		File outside = tmp.newFile("outside.exe");
		Files.writeString(outside.toPath(), "#!/bin/sh\necho outside output\n");
		outside.setExecutable(true);
		assertFalse(get("/../outside.exe").contains("outside output"));
	}

	@Test
	public void portInUseShowsErrorAndStopClosesServer() throws Exception {
		// A second panel, separate from the shared one, so failing and stopping it leaves the main
		// server running.
		JWebServerPanel other = (JWebServerPanel) new JWebServer().getNewContainer(new JPanel());
		try (ServerSocket busy = new ServerSocket(0)) {
			other.txtPort.setText("" + busy.getLocalPort());
			// The start failure opens a dialog; it is answered with OK in advance so the test does
			// not block.
			Dialogs.answer(JOptionPane.OK_OPTION, null);
			other.btnStart.doClick();
			assertNull(other.serverSocket);
			assertEquals("開始", other.btnStart.getText());
		}
		other.txtPort.setText("0");
		other.btnStart.doClick();
		int port = other.serverSocket.getLocalPort();
		// A second click stops the server; the refused connection below proves the socket was
		// closed.
		other.btnStart.doClick();
		try {
			new Socket("127.0.0.1", port).close();
			throw new AssertionError("still listening");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void formDataAndByteSearchHelpers() throws Exception {
		Hashtable table = new Hashtable();
		// "bad" has no '=', so it is stored under the key "error".
		Encode.separate(table, "a=1&b=%82%A0&bad");
		assertEquals("1", table.get("a"));
		assertEquals("あ", table.get("b"));
		assertEquals("bad", table.get("error"));

		byte[] src = "ab--xyzcd--xyz".getBytes();
		// In "ab--xyzcd--xyz" the pattern starts at indexes 2 and 9, so a search from 3 skips the
		// first and returns 9.
		assertEquals(2, ByteArrayUtil.search(src, 0, "--xyz".getBytes()));
		assertEquals(9, ByteArrayUtil.search(src, 3, "--xyz".getBytes()));
		assertEquals(-1, ByteArrayUtil.search(src, 0, "zz".getBytes()));
		assertEquals(7, ByteArrayUtil.search(src, 3, 10, (byte) 'c'));
		byte[] dest = new byte[4];
		// Arguments are destination, destination offset, source, source offset, length.
		ByteArrayUtil.copy(dest, 1, src, 0, 2);
		assertArrayEquals(new byte[] {0, 'a', 'b', 0}, dest);
		ByteArrayUtil.copy(dest, 0, src, 2, 3);
		assertArrayEquals(new byte[] {'-', '-', 'x', 0}, dest);
		// Returns a new array holding the first 3 bytes of src.
		assertArrayEquals("ab-".getBytes(), ByteArrayUtil.getNewBytes(src, 3));
	}
}
