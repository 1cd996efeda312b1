/*
 * Checks the file browser window: the folder tree, file search, opening results in the editor,
 * creating files from the tree menu, and the server and help buttons. Each test builds a site
 * folder with one subfolder and four files. It points XmlParameter.currentRootPath at that folder
 * before creating the SearchFileFrame, and disposes the frame and any editor afterwards. Mouse
 * events are built by hand and passed straight to the panel's listener methods.
 */
package belvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.JWebServer;

public class SearchFilePanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	SearchFileFrame frame;
	SearchFilePanel panel;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("site");
		new File(root, "sub").mkdir();
		Files.writeString(new File(root, "sub/c.css").toPath(), "x{}");
		Files.writeString(new File(root, "b.txt").toPath(), "hello world");
		Files.writeString(new File(root, "a.html").toPath(), "<body>keyword here</body>");
		Files.writeString(new File(root, "data.bin").toPath(), "zzz");
		// Set before the frame is built, because the frame reads it to fill the tree.
		XmlParameter.currentRootPath = root.getAbsolutePath();
		frame = new SearchFileFrame();
		panel = frame.panel;
	}

	@After
	public void tearDown() throws Exception {
		if (panel.fileEditFrame != null) {
			panel.fileEditFrame.dispose();
		}
		frame.dispose();
		Dialogs.flush();
		// Static and shared, so it is cleared for the next test.
		XmlParameter.currentRootPath = null;
	}

	void mouse(JComponent c, int id, Rectangle at, int clicks, int button) {
		// The point is 2 pixels inside the bounds so it hits the row; the popup flag is false.
		MouseEvent e = new MouseEvent(c, id, 0, 0, at.x + 2, at.y + 2, clicks, false, button);
		if (id == MouseEvent.MOUSE_CLICKED) {
			panel.mouseClicked(e);
		} else {
			panel.mouseReleased(e);
		}
	}

	/**
	 * null picks the root row; otherwise this returns the first top-level child with that name, or
	 * null if there is none.
	 */
	Rectangle node(String name) {
		DefaultMutableTreeNode top = (DefaultMutableTreeNode) panel.jTree.getModel().getRoot();
		if (name == null) {
			return panel.jTree.getPathBounds(new TreePath(top));
		}
		for (int i = 0; i < top.getChildCount(); i++) {
			if (top.getChildAt(i).toString().equals(name)) {
				return panel.jTree.getPathBounds(new TreePath(((DefaultMutableTreeNode) top.getChildAt(i)).getPath()));
			}
		}
		return null;
	}

	List<String> children() {
		TreeNode top = (TreeNode) panel.jTree.getModel().getRoot();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < top.getChildCount(); i++) {
			names.add(top.getChildAt(i).toString());
		}
		return names;
	}

	/**
	 * mode is the index in the search kind combo. In these tests, 0 matches names by pattern, 1
	 * finds plain text in contents and 2 matches contents by pattern. Names are read from column 0
	 * of the result table.
	 */
	List<String> search(int mode, String keyword) {
		panel.cmbOpSelect.setSelectedIndex(mode);
		panel.cmbKeySelect.getEditor().setItem(keyword);
		panel.btnFileSearch.doClick();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < panel.jTable.getRowCount(); i++) {
			names.add(panel.jTable.getValueAt(i, 0).toString());
		}
		return names;
	}

	@Test
	public void startReadsSettingsAndOpensOnRootPath() {
		assertTrue(XmlParameter.getXml());
		assertEquals("UTF-8", XmlParameter.defaultCharset);
		// The root node's user object is the folder name.
		assertEquals("site", ((DefaultMutableTreeNode) panel.jTree.getModel().getRoot()).getUserObject());
		assertTrue(frame.isShowing());
	}

	@Test
	public void treeListsFoldersFirstAndRootDoubleClickRereads() throws Exception {
		// Folders come first, then files by name.
		assertEquals(List.of("sub", "a.html", "b.txt", "data.bin"), children());
		Files.writeString(new File(root, "0new.txt").toPath(), "");
		mouse(panel.jTree, MouseEvent.MOUSE_CLICKED, node(null), 2, MouseEvent.BUTTON1);
		// After a double-click on the root the new file appears, and "0new.txt" sorts before
		// "a.html".
		assertEquals(List.of("sub", "0new.txt", "a.html", "b.txt", "data.bin"), children());
	}

	@Test
	public void searchByNameContentAndRegex() throws Exception {
		assertEquals(List.of("a.html"), search(0, "\\.html$"));
		assertEquals(List.of("a.html"), search(1, "keyword"));
		assertEquals(List.of("b.txt"), search(2, "hel+o w"));
		// In a content search "hel+o" is taken literally, so "hello" does not match.
		assertEquals(List.of(), search(1, "hel+o"));
		// An empty name pattern matches all four files; the folder is not listed.
		assertEquals(4, search(0, "").size());

		// 内容で検索は正規表現ではない
		Files.writeString(new File(root, "p.txt").toPath(), "f(x");
		mouse(panel.jTree, MouseEvent.MOUSE_CLICKED, node(null), 2, MouseEvent.BUTTON1);
		// "f(" would be an invalid pattern, but a content search finds it as text.
		assertEquals(List.of("p.txt"), search(1, "f("));

		// 読めないファイル（行き先の無いリンク）で止まっても、次の検索ができる
		Files.createSymbolicLink(new File(root, "gone.txt").toPath(), new File(root, "nothing").toPath());
		mouse(panel.jTree, MouseEvent.MOUSE_CLICKED, node(null), 2, MouseEvent.BUTTON1);
		// The OK answers the error dialog raised when the broken link is read.
		Dialogs.answer(JOptionPane.OK_OPTION, null);
		search(1, "x");
		// The earlier failure must not block a later search.
		assertEquals(List.of("p.txt"), search(0, "^p"));
	}

	@Test
	public void doubleClickOpensEditorAndSelectsContentKeyword() throws Exception {
		search(1, "keyword");
		// Double-clicking a content result opens the file with the keyword selected and puts it at
		// the top of the editor's search box.
		mouse(panel.jTable, MouseEvent.MOUSE_CLICKED, panel.jTable.getCellRect(0, 0, true), 2, MouseEvent.BUTTON1);
		FileEditPanel editor = panel.fileEditFrame.fileEditPanel;
		TextEditComponent tec = FileEditPanel.fileMap.get(new File(root, "a.html").getAbsolutePath());
		assertEquals("keyword", tec.getSelectedText());
		assertEquals("keyword", editor.cmbKeySearch.getItemAt(0));
		assertTrue(editor.btnDownSearch.isEnabled());

		panel.cmbOpSelect.setSelectedIndex(0);
		mouse(panel.jTree, MouseEvent.MOUSE_CLICKED, node("b.txt"), 2, MouseEvent.BUTTON1);
		mouse(panel.jTree, MouseEvent.MOUSE_CLICKED, node("data.bin"), 2, MouseEvent.BUTTON1);
		// Only a.html and b.txt get tabs; data.bin does not open.
		assertEquals(2, editor.tabbedPane.getTabCount());
		assertEquals("hello world", FileEditPanel.fileMap.get(new File(root, "b.txt").getAbsolutePath()).getText());
	}

	@Test
	public void rightClickFolderCreatesFileWithSettingsCharset() throws Exception {
		XmlParameter.defaultCharset = "EUC-JP";
		// The name typed into the input dialog.
		Dialogs.answer(JOptionPane.OK_OPTION, "new.html");
		// Button 3 on a folder creates the file inside it, adds its node at index 0 and opens it
		// in the charset from the settings.
		mouse(panel.jTree, MouseEvent.MOUSE_RELEASED, node("sub"), 1, MouseEvent.BUTTON3);
		File created = new File(root, "sub/new.html");
		assertTrue(created.exists());
		DefaultMutableTreeNode top = (DefaultMutableTreeNode) panel.jTree.getModel().getRoot();
		assertEquals("new.html", top.getChildAt(0).getChildAt(0).toString());
		assertEquals(Charset.forName("EUC-JP"), FileEditPanel.fileMap.get(created.getAbsolutePath()).charset);

		Dialogs.answer(JOptionPane.OK_OPTION, "top.txt");
		// Button 2 on the root works the same way, and the new node goes first, ahead of the
		// folder.
		mouse(panel.jTree, MouseEvent.MOUSE_RELEASED, node(null), 1, MouseEvent.BUTTON2);
		assertTrue(new File(root, "top.txt").exists());
		assertEquals("top.txt", children().get(0));
		assertEquals(2, panel.fileEditFrame.fileEditPanel.tabbedPane.getTabCount());
		// Restores the default charset for later tests.
		XmlParameter.defaultCharset = "UTF-8";
	}

	@Test
	public void serverButtonOpensOneWindowAndHelpOpensBrowser() throws Exception {
		File log = Dialogs.recordBrowser(tmp.getRoot());
		panel.btnServer.doClick();
		assertNotNull(JWebServer.frame);
		Object first = JWebServer.frame;
		panel.btnServer.doClick();
		// A second press reuses the server window that is already open.
		assertSame(first, JWebServer.frame);
		JWebServer.frame.dispose();
		Dialogs.flush();
		// Disposing the window clears JWebServer.frame once the queued events have run.
		assertNull(JWebServer.frame);

		panel.btnHelp.doClick();
		assertTrue(Dialogs.waitForText(log).contains("help00.htm"));
	}
}
