package belvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Apache FtpServer を 127.0.0.1 の 21 番ポートで動かし、FtpClient のアップロードを確かめる
public class FtpClientTest {
	/**
	 * Created and deleted by hand in the class hooks because the field is static.
	 */
	static TemporaryFolder tmp = new TemporaryFolder();
	static File home;
	static FtpServer server;
	/**
	 * Synchronized because the server's threads append to it while the test reads it.
	 */
	static List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	static Map<String, int[]> refused = new ConcurrentHashMap<String, int[]>();	// コマンド → サーバーが代わりに返す応答コード

	@BeforeClass
	public static void startServer() throws Exception {
		tmp.create();
		home = tmp.newFolder("home");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("testuser");
		user.setPassword("PASSWORD_PLACEHOLDER");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		factory.setFtplets(new HashMap<String, Ftplet>(Map.of("record", new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
				commands.add(request.getRequestLine());
				int[] codes = refused.get(request.getRequestLine());
				// Each code is written as its own reply, in order: {150, 451} sends a preliminary
				// 150 and then the failure 451.
				for (int i = 0; codes != null && i < codes.length; i++) {
					session.write(new DefaultFtpReply(codes[i], "refused"));
				}
				// SKIP keeps the server from executing a refused command; every other command runs
				// normally.
				return codes == null ? FtpletResult.DEFAULT : FtpletResult.SKIP;
			}
		})));
		server = factory.createServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		tmp.delete();
	}

	@After
	public void reset() {
		XmlParameter.destination = null;
		XmlParameter.user = null;
		XmlParameter.password = null;
		XmlParameter.dir_attrib = null;
		XmlParameter.file_attrib = null;
		XmlParameter.currentRootPath = null;
		refused.clear();
	}

	// アップロードのダイアログで宛先とパスワードを入れてボタンを押し、エラーダイアログの文を返す
	static String uploadShowingError(String destination, String password, File file) {
		// A holder array, so the nested lambda can store the message.
		String[] shown = new String[1];
		Dialogs.when(FtpClient.class, dialog -> {
			dialog.txtServerIP.setText(destination);
			dialog.txtUser.setText("testuser");
			dialog.txtPasswd.setText(password);
			// Registered before the upload button is pressed, so its poller is already waiting
			// when the error dialog appears.
			Dialogs.when(JOptionPane.class, pane -> {
				shown[0] = pane.getMessage().toString();
				pane.setValue(JOptionPane.OK_OPTION);
			});
			dialog.btnUpload.doClick();
		});
		// The dialog is opened here with no owner, and the handler above fills it in and presses
		// upload.
		new FtpClient(null, file.getAbsolutePath());
		// Concatenation turns "no dialog shown" into the text "null", so startsWith assertions
		// fail and show that text.
		return "" + shown[0];
	}

	@Test
	public void rightClickFileUploadsIntoMatchingFolder() throws Exception {
		File root = tmp.newFolder("site");
		File page = new File(root, "sub/dir/page.html");
		page.getParentFile().mkdirs();
		Files.writeString(page.toPath(), "<p>up</p>");
		XmlParameter.currentRootPath = root.getAbsolutePath();
		XmlParameter.destination = "127.0.0.1/www";
		XmlParameter.user = "testuser";
		XmlParameter.password = "PASSWORD_PLACEHOLDER";
		XmlParameter.dir_attrib = "755";
		XmlParameter.file_attrib = "644";
		SearchFileFrame frame = new SearchFileFrame();
		TreeFileView tree = frame.panel.jTree;
		DefaultMutableTreeNode top = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// The first leaf is page.html, the only file under sub/dir.
		TreePath path = new TreePath(((DefaultMutableTreeNode) top.getFirstLeaf()).getPath());
		tree.makeVisible(path);
		Rectangle at = tree.getPathBounds(path);
		commands.clear();
		Dialogs.when(FtpClient.class, dialog -> {
			assertEquals("127.0.0.1/www/sub/dir", dialog.txtServerIP.getText());
			dialog.btnUpload.doClick();
		});
		// A released button 3 with the popup flag, two pixels inside the node, starts the upload
		// for that file.
		frame.panel.mouseReleased(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, at.x + 2, at.y + 2, 1, true, MouseEvent.BUTTON3));
		frame.dispose();

		assertEquals("<p>up</p>", Files.readString(new File(home, "www/sub/dir/page.html").toPath()));
		List<String> verbs = new ArrayList<String>();
		for (String line : commands) {
			// SITE lines keep their subcommand, so "SITE CHMOD 755 dir" becomes "SITE CHMOD",
			// while other lines keep only the verb.
			verbs.add(line.split(" ")[0] + (line.startsWith("SITE") ? " " + line.split(" ")[1] : ""));
		}
		// Login comes first, then the working folder and the transfer type, then the move to the
		// target.
		assertEquals(List.of("USER", "PASS", "PWD", "TYPE", "CWD", "PWD"), verbs.subList(0, 6));
		assertTrue(commands.contains("MKD www"));
		assertTrue(commands.contains("SITE CHMOD 755 dir"));
		// Passive mode is set up before the store.
		assertTrue(commands.indexOf("PASV") < commands.indexOf("STOR page.html"));
		assertTrue(commands.contains("SITE CHMOD 644 page.html"));
		assertEquals("QUIT", commands.get(commands.size() - 1));
	}

	@Test
	public void wrongPasswordShowsErrorAndStoresNothing() throws Exception {
		File file = tmp.newFile("bad.html");
		String shown = uploadShowingError("127.0.0.1", "wrong", file);
		// 530 is the FTP reply for a failed login.
		assertTrue(shown, shown.startsWith("certificate_2:530"));
		assertFalse(new File(home, "bad.html").exists());
	}

	@Test
	public void serverRefusalAfterLoginShowsError() throws Exception {
		// 作ったフォルダに入れなければ、別の場所へは置かない
		refused.put("CWD locked", new int[] {550});
		File file = tmp.newFile("x.html");
		// The 550 refuses entry to the folder, so the upload must stop with this message and must
		// not store the file in home instead.
		String shown = uploadShowingError("127.0.0.1/locked", "PASSWORD_PLACEHOLDER", file);
		assertTrue(shown, shown.startsWith("changeCurrentDirWithMKDでdir作成後の移動失敗"));
		assertFalse(new File(home, "x.html").exists());

		// 転送の後でサーバーが失敗を返せば、成功として閉じない
		refused.put("STOR late.html", new int[] {150, 451});
		shown = uploadShowingError("127.0.0.1", "PASSWORD_PLACEHOLDER", tmp.newFile("late.html"));
		// The client must report the final 451 and must not treat the 150 as success.
		assertTrue(shown, shown.startsWith("upload:451"));
	}

	@Test
	public void mainUploadsTestHtmlFromWorkingFolder() throws Exception {
		// main takes test.html from the working folder, and the file is removed again even if the
		// upload fails.
		File testHtml = new File(System.getProperty("user.dir"), "test.html");
		Files.writeString(testHtml.toPath(), "main upload");
		try {
			FtpClient.main(new String[0]);
		} finally {
			testHtml.delete();
		}
		assertEquals("main upload", Files.readString(new File(home, "test.html").toPath()));
	}
}
