/*
 * Drives the editor frame's tabs end to end: opening files in several charsets, saving with or
 * without a BOM, and closing with the save question. It also covers save-as and reopen, search and
 * replace, the line jump, the Ctrl snippet menu, text conversions, undo, the colour and font
 * dialogs and browser launch. Each test gets a new FileEditFrame and writes its files into a
 * temporary folder. Modal dialogs are answered through Dialogs, registered before the action that
 * opens them. FileEditPanel.fileMap, keyed by absolute path, is how tests reach the component for
 * a file.
 */
package belvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FileEditFrame frame;
	FileEditPanel panel;

	@Before
	public void setUp() {
		// init(true) loads the menu set used when the editor runs alongside the file browser; the
		// first test switches to init(false).
		HtmlEditor.init(true);
		frame = new FileEditFrame();
		panel = frame.fileEditPanel;
	}

	@After
	public void tearDown() throws Exception {
		frame.dispose();
		// Lets events queued by the disposal and by dialog handlers finish before the next test
		// builds its frame.
		Dialogs.flush();
	}

	File write(String name, byte[] content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	TextEditComponent open(File f) {
		// Tabs are looked up by the same absolute path the tab was added with.
		frame.addEditTab(f.getAbsolutePath(), null);
		return FileEditPanel.fileMap.get(f.getAbsolutePath());
	}

	TextEditComponent open(String text) throws Exception {
		// nanoTime makes each name new, so repeated opens in one test never reuse an open tab.
		return open(write("t" + System.nanoTime() + ".html", text.getBytes("UTF-8")));
	}

	static byte[] bom(String text) throws Exception {
		byte[] b = text.getBytes("UTF-8");
		byte[] all = new byte[b.length + 3];
		// The first three bytes are TextEditComponent's UTF-8 BOM, followed by the text, so "あ"
		// becomes 3 + 3 = 6 bytes.
		System.arraycopy(TextEditComponent.utf8bom, 0, all, 0, 3);
		System.arraycopy(b, 0, all, 3, b.length);
		return all;
	}

	static KeyEvent key(TextEditComponent tec, int id, int code) {
		// Every event carries the Ctrl modifier and no character, as a shortcut key does.
		return new KeyEvent(tec, id, 0, InputEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED);
	}

	// Ctrl を押したまま code のキーを押して離す
	static void ctrl(TextEditComponent tec, int code) {
		// Ctrl is pressed but never released, so the component still sees it held when the code
		// key arrives.
		tec.keyPressed(key(tec, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL));
		tec.keyPressed(key(tec, KeyEvent.KEY_PRESSED, code));
		tec.keyReleased(key(tec, KeyEvent.KEY_RELEASED, code));
	}

	static void rightClick(TextEditComponent tec, String menu) {
		// A popup-trigger press of button 3 at (5,5) opens the context menu, and the item is then
		// clicked by its text. The text also serves as the assertion message.
		tec.mousePressed(new MouseEvent(tec, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
		assertTrue(menu, Dialogs.click(menu));
	}

	void setKeys(String search, String replace) {
		panel.cmbKeySearch.textField.setText(search);
		// Calls the combo's key handler directly after setting the text, as typing would.
		panel.cmbKeySearch.keyReleased(null);
		panel.cmbKeyReplace.textField.setText(replace);
		panel.cmbKeyReplace.keyReleased(null);
	}

	@Test
	public void editorAloneUsesPlainHtmlMenu() {
		HtmlEditor.init(false);
		List<String> items = new ArrayList<String>();
		for (JMenuString m : HtmlEditor.menuStringList) {
			items.add(m.item);
		}
		// Without the file browser, the menu has the bare html tag item and lacks the doctype
		// item.
		assertTrue(items.contains("<html ></html>"));
		assertFalse(items.contains("<!DOCTYPE html>"));
		assertTrue(frame.isShowing());
		assertEquals(0, panel.tabbedPane.getTabCount());
	}

	@Test
	public void openPicksCharsetFromBomDeclarationOrDefault() throws Exception {
		TextEditComponent bom = open(write("bom.html", bom("あ<body></body>")));
		assertEquals("UTF-8", bom.charset.name());
		assertEquals(1, bom.hasBOM);
		assertEquals("あ<body></body>", bom.getText());
		// Offset 9 of "あ<body></body>" is the b of the closing tag, which must carry the tag
		// colour.
		Color tagColor = StyleConstants.getForeground(bom.document.getCharacterElement(9).getAttributes());
		assertEquals(HtmlEditor.html_fgColor, tagColor);

		TextEditComponent sjis = open(write("sjis.html", "<meta charset=\"Shift_JIS\">日本".getBytes("Shift_JIS")));
		assertEquals("Shift_JIS", sjis.charset.name());
		assertTrue(sjis.getText().endsWith("日本"));

		TextEditComponent euc = open(write("euc.xml", "<?xml version='1.0' encoding='EUC-JP'?>日本".getBytes("EUC-JP")));
		assertEquals("EUC-JP", euc.charset.name());
		assertTrue(euc.getText().endsWith("日本"));

		TextEditComponent plain = open(write("plain.txt", "abc".getBytes()));
		// With no BOM and no declaration, the application default charset is used.
		assertEquals(TextEditComponent.appDefaultCharset, plain.charset);
		// Four files were opened above, so there are four tabs.
		assertEquals(4, panel.tabbedPane.getTabCount());

		// CR だけの改行も一つずつ行を分ける
		assertEquals("a\nb\n\nc\nd", open(write("cr.txt", "a\rb\r\rc\r\nd".getBytes())).getText());
	}

	@Test
	public void saveWritesCharsetAndKeepsBom() throws Exception {
		File sjisFile = write("sjis.html", "<meta charset=\"Shift_JIS\">日本".getBytes("Shift_JIS"));
		TextEditComponent sjis = open(sjisFile);
		// Appends at the end of the document, so saving must write the Shift_JIS bytes of the
		// whole text.
		sjis.document.insertString(sjis.document.getLength(), "語", null);
		panel.btnSave.doClick();
		assertArrayEquals("<meta charset=\"Shift_JIS\">日本語".getBytes("Shift_JIS"), Files.readAllBytes(sjisFile.toPath()));

		File bomFile = write("bom.html", bom("あ"));
		TextEditComponent withBom = open(bomFile);
		// Offset 1 is after "あ", because the BOM is not part of the document text.
		withBom.document.insertString(1, "い", null);
		// Ctrl+S saves as the button does, and the BOM is written back in front.
		ctrl(withBom, KeyEvent.VK_S);
		assertArrayEquals(bom("あい"), Files.readAllBytes(bomFile.toPath()));
	}

	@Test
	public void closingChangedTabAsksToSave() throws Exception {
		File f = write("c.txt", "abc".getBytes());
		TextEditComponent tec = open(f);
		tec.document.insertString(0, "x", null);
		// A typed key marks the tab as changed, so closing asks about saving.
		tec.keyTyped(new KeyEvent(tec, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
		// Cancel keeps both the tab and its fileMap entry.
		Dialogs.answer(JOptionPane.CANCEL_OPTION, null);
		panel.closeSelectTab();
		assertEquals(1, panel.tabbedPane.getTabCount());
		assertSame(tec, FileEditPanel.fileMap.get(f.getAbsolutePath()));
		// Yes saves "x" + "abc" and closes the tab.
		Dialogs.answer(JOptionPane.YES_OPTION, null);
		panel.closeSelectTab();
		assertEquals("xabc", Files.readString(f.toPath()));
		assertEquals(0, panel.tabbedPane.getTabCount());

		// 保存に失敗したら（フォルダが無くなった）タブは閉じない
		File gone = tmp.newFolder("gone");
		TextEditComponent lost = open(write("gone/d.txt", "d".getBytes()));
		lost.keyTyped(new KeyEvent(lost, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'y'));
		// Removing the file and its folder makes the save fail.
		new File(gone, "d.txt").delete();
		gone.delete();
		// The outer handler answers the save question. Before doing so it registers the OK for the
		// write-failure message that follows, so that poller is already waiting.
		Dialogs.when(JOptionPane.class, pane -> {
			Dialogs.answer(JOptionPane.OK_OPTION, null);	// 書き込み失敗の知らせ
			pane.setValue(JOptionPane.YES_OPTION);
		});
		panel.closeSelectTab();
		assertEquals(1, panel.tabbedPane.getTabCount());
	}

	@Test
	public void saveAsRewritesDeclarationAndReopenUsesChosenCharset() throws Exception {
		TextEditComponent tec = open(write("a.html", "<meta charset=\"UTF-8\">日本".getBytes("UTF-8")));
		File saved = new File(tmp.getRoot(), "b.html");
		Dialogs.when(JFileChooser.class, ch -> {
			// The filter picked in the chooser sets the save charset, and the meta declaration is
			// rewritten to EUC-JP.
			ch.setFileFilter(TextEditComponent.fileFilterMap.get("EUC-JP"));
			ch.setSelectedFile(saved);
			ch.approveSelection();
		});
		rightClick(tec, "名前を付けて保存");
		assertEquals("<meta charset=\"EUC-JP\">日本", new String(Files.readAllBytes(saved.toPath()), "EUC-JP"));
		// After save-as the tab follows the new file: both its path and its fileMap key change.
		assertEquals(saved.getAbsolutePath(), tec.fullPath);
		assertSame(tec, FileEditPanel.fileMap.get(saved.getAbsolutePath()));

		File sjis = write("s.txt", "日本".getBytes("Shift_JIS"));
		Dialogs.when(JFileChooser.class, ch -> {
			ch.setFileFilter(TextEditComponent.fileFilterMap.get("Shift_JIS"));
			ch.setSelectedFile(sjis);
			ch.approveSelection();
		});
		// Reopen reads the chosen file with the chosen filter's charset and files it under that
		// path.
		rightClick(tec, "キャラセット指定で開き直す");
		TextEditComponent reopened = FileEditPanel.fileMap.get(sjis.getAbsolutePath());
		assertEquals("Shift_JIS", reopened.charset.name());
		assertEquals("日本", reopened.getText());
	}

	@Test
	public void searchAndReplaceBothWaysWithWrapAround() throws Exception {
		TextEditComponent tec = open("ab ab ab");
		setKeys("ab", "X");
		// "ab ab ab" has matches at 0, 3 and 6. The first press selects 0 and the second selects
		// 3.
		panel.btnDownSearch.doClick();
		panel.btnDownSearch.doClick();
		assertEquals(3, tec.getSelectionStart());
		assertTrue(tec.getHighlighter().getHighlights().length > 0);
		panel.btnDownReplace.doClick();
		// Replace swaps the selection and selects the next match, which in "ab X ab" is at 5.
		assertEquals("ab X ab", tec.getText());
		assertEquals(5, tec.getSelectionStart());
		// There is no match after 5, so the wrap question is answered with that option label and
		// the search restarts at 0.
		Dialogs.answer("上から再び探します", null);
		panel.btnDownSearch.doClick();
		assertEquals(0, tec.getSelectionStart());

		panel.btnUpSearch.doClick();
		// Searching upward from 0, the selection lands on the last match, 5.
		assertEquals(5, tec.getSelectionStart());
		panel.btnUpReplace.doClick();
		assertEquals("ab X X", tec.getText());
		// Upward replace turns the match at 5 into X and selects the previous match at 0.
		assertEquals(0, tec.getSelectionStart());
		rightClick(tec, "ハイライトをクリア");
		assertEquals(0, tec.getHighlighter().getHighlights().length);
	}

	@Test
	public void rightClickRegistersSearchWordAndStart() throws Exception {
		TextEditComponent tec = open("one two one two");
		// Offsets 4 to 7 of "one two one two" hold the first "two".
		tec.select(4, 7);
		rightClick(tec, "検索文字として登録");
		assertEquals("two", panel.cmbKeySearch.textField.getText());
		assertTrue(panel.btnDownSearch.isEnabled());
		tec.select(8, 8);
		// Search resumes from 8, so the next "two" is at 12 rather than 4.
		rightClick(tec, "この位置を選択開始位置に変更");
		panel.btnDownSearch.doClick();
		assertEquals(12, tec.getSelectionStart());
	}

	@Test
	public void goToLineByCtrlG() throws Exception {
		TextEditComponent tec = open("a\nbb\nccc\n");
		ctrl(tec, KeyEvent.VK_G);
		SetCaretDialog dlg = TextEditComponent.setCaretDialog;
		assertNotNull(dlg);
		dlg.jComboBox.textField.setText("3");
		dlg.jComboBox.keyReleased(new KeyEvent(dlg.jComboBox, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertEquals(5, tec.getCaretPosition());
		dlg.jComboBox.textField.setText("2");
		dlg.btnGoLine.doClick();
		assertEquals(2, tec.getCaretPosition());
		// The dialog is held in a static field, so it is hidden here for later tests.
		dlg.setVisible(false);
	}

	/**
	 * Walks submenus too, collecting every item text.
	 */
	static void items(MenuElement menu, List<String> out) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem) {
				out.add(((JMenuItem) e).getText());
			}
			items(e, out);
		}
	}

	@Test
	public void ctrlKeyMenuOffersSnippetsThatFitAndInsertsOne() throws Exception {
		List<String> offered = new ArrayList<String>();
		// With "<html><head>" before the caret and Ctrl+comma, only snippets that fit there are
		// offered: title and body, but not head again, h1 or td.
		JPopupMenu popup = JMenuString.getPopupMenu(HtmlEditor.menuStringList, "<html><head>", KeyEvent.VK_COMMA, null);
		items(popup, offered);
		assertTrue(offered.contains("<title></title>"));
		assertTrue(offered.contains("<body></body>"));
		assertFalse(offered.contains("<head></head>"));
		assertFalse(offered.contains("<h1></h1>"));
		assertFalse(offered.contains("<td></td>"));
		// A key with no snippets gives no menu at all.
		assertEquals(null, JMenuString.getPopupMenu(HtmlEditor.menuStringList, "<html><head>", KeyEvent.VK_Q, null));

		TextEditComponent tec = open("<html><head>");
		// Runs on the event thread, as real input would.
		Dialogs.edt(() -> {
			tec.setCaretPosition(tec.document.getLength());
			tec.keyPressed(key(tec, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL));
			tec.keyPressed(key(tec, KeyEvent.KEY_PRESSED, KeyEvent.VK_COMMA));
		});
		assertTrue(Dialogs.click("<title></title>"));
		assertEquals("<html><head><title></title>", tec.getText());
		// The caret ends between the tags, since "<html><head><title>" is 19 characters.
		assertEquals("<html><head><title>".length(), tec.getCaretPosition());
	}

	@Test
	public void entitiesTagWrapAndUndoRedo() throws Exception {
		TextEditComponent tec = open("<a & b>");
		tec.selectAll();
		// Converts the selection to entities: < becomes &lt;, & becomes &amp; and > becomes &gt;.
		rightClick(tec, "< > & を特殊文字列へ変換");
		assertEquals("&lt;a &amp; b&gt;", tec.getText());
		tec.selectAll();
		rightClick(tec, "< > & へ戻す変換");
		assertEquals("<a & b>", tec.getText());

		// Selects the "&" at offset 3, which itemReplaceB wraps as "<b >&</b>".
		tec.select(3, 4);
		tec.itemReplaceB.doClick();
		assertEquals("<a <b >&</b> b>", tec.getText());

		tec.document.insertString(0, "Z", null);
		// Shortcut actions are taken from the keymap and called with a null event. Undo removes
		// the inserted Z, and redo puts it back.
		tec.getKeymap().getAction(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK)).actionPerformed(null);
		assertEquals("<a <b >&</b> b>", tec.getText());
		tec.getKeymap().getAction(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK)).actionPerformed(null);
		assertEquals("Z<a <b >&</b> b>", tec.getText());
	}

	@Test
	public void colourCodeAndFontFromDialogs() throws Exception {
		TextEditComponent tec = open("color:;");
		// Offset 6 is just before ';', so the code lands inside "color:;".
		tec.setCaretPosition(6);
		Dialogs.when(JColorChooser.class, cc -> {
			cc.setColor(new Color(0x12, 0x34, 0xAB));
			// The OK button is found by the look and feel's own label for the chooser's locale.
			Dialogs.click(UIManager.getString("ColorChooser.okText", cc.getLocale()));
		});
		rightClick(tec, "色を選択してコード挿入");
		// The red, green and blue bytes 0x12, 0x34 and 0xAB appear as upper-case hex after '#'.
		assertEquals("color:#1234AB;", tec.getText());

		Dialogs.when(FontChooser.class, fc -> {
			fc.jListFontSize.setSelectedValue("20", true);
			fc.jBtnOK.doClick();
		});
		rightClick(tec, "フォント・サイズ変更");
		assertEquals(20, tec.getFont().getSize());
	}

	@Test
	public void fontChooserReturnsChosenFontAndColour() {
		FontChooser dlg = new FontChooser(null);
		Dialogs.when(FontChooser.class, fc -> {
			// Style index 2 gives bold, as asserted, while the size and colour passed in stay as
			// they were.
			fc.jListFontStyle.setSelectedIndex(2);
			fc.jBtnOK.doClick();
		});
		// selectFont shows the modal chooser and returns after the handler presses OK.
		dlg.selectFont(new Font("Monospaced", Font.PLAIN, 16), Color.BLUE);
		assertEquals(Font.BOLD, dlg.getCurrentFont().getStyle());
		assertEquals(16, dlg.getCurrentFont().getSize());
		assertEquals(Color.BLUE, dlg.getCurrentColor());
	}

	@Test
	public void showAndHelpOpenBrowser() throws Exception {
		File log = Dialogs.recordBrowser(tmp.getRoot());
		TextEditComponent tec = open("x");
		panel.btnShow.doClick();
		assertTrue(Dialogs.waitForText(log).contains(tec.fullPath));
		// Deleting the log makes waitForText wait for the next launch rather than reading the
		// first one.
		log.delete();
		panel.btnHelp.doClick();
		assertTrue(Dialogs.waitForText(log).contains("help01.htm"));
	}
}
