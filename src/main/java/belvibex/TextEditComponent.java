/*
 * Implements a Swing text pane for editing HTML and other text files. It loads a file by choosing
 * a charset from a UTF-8 BOM, a caller's choice or a charset=/encoding= declaration, turns CR, LF
 * and CR LF into "\n", and colours tags, keywords and broken quotes. setHTMLAttributes clears
 * flagUndoableEditHappened while it restyles, so UndoRedoListener groups the styling edits with
 * the next real edit as one undo step. The search and replace methods share prevFoundPosition and
 * prevKeyword as their cursor. Saving writes the chosen charset, adds a BOM when hasBOM is 1, and
 * save-as first rewrites the declared charset in the text.
 */
package belvibex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoManager;

/**
 * The component is its own key, mouse, action and input-method listener; the constructor registers
 * it for each of these.
 */
class TextEditComponent extends JTextPane implements
		KeyListener, ActionListener, MouseListener, InputMethodListener {

	static final long serialVersionUID = 100002;
	/**
	 * These bytes are compared with the first three bytes of a file on load, and they are written
	 * before the content when hasBOM is 1.
	 */
	static byte utf8bom[] = {(byte)0xef,(byte)0xbb,(byte)0xbf};
	
	/**
	 * Maps canonical charset names to charsets; it resolves names parsed from file-filter
	 * descriptions and the name passed to changeキャラセット記述変更.
	 */
	static SortedMap<String, Charset> charsetmap = Charset.availableCharsets();
	/**
	 * Built once by initFileChooser with one filter per available charset, then shared by every
	 * editor and by later dialogs.
	 */
	static SortedMap<String,FileFilter> fileFilterMap;
    
	/**
	 * These three fields are static and shared by all editors; setCaretDialog and colorChooser are
	 * created on first use.
	 */
	static FileEditFrame fileEditFrame;
	static SetCaretDialog setCaretDialog;
	static JColorChooser colorChooser;
	
	public static int staticFontSize = 14;
	/**
	 * Copied from staticFontSize when each instance is built, so a later change to staticFontSize
	 * only affects editors constructed afterwards.
	 */
	public int fontSize = staticFontSize;
    Font font = new Font( "monospaced", Font.PLAIN, fontSize );
	Charset charset = java.nio.charset.Charset.defaultCharset();

	/**
	 * 1 means the file had a UTF-8 BOM, or that save-as chose UTF-8 with a BOM; saveFile writes
	 * the BOM only for 1.
	 */
	int     hasBOM = 0;
	String fullPath;
	/**
	 * Set when Ctrl is pressed; cleared when Ctrl is released or after a Ctrl popup is shown.
	 */
	boolean ctrlKeyPressed;
	/**
	 * keyPressed returns before storing Ctrl itself, so this holds the last non-Ctrl key pressed;
	 * keyReleased uses it to skip recolouring after C.
	 */
	int          prevPressedKeyCode;
	
	DefaultStyledDocument document;
	
	int prevDocLength = 0;
	/**
	 * Search cursor shared by downSearch, upSearch, both replace methods and the popup entry that
	 * moves it to the selection start.
	 */
	int prevFoundPosition;
	String prevKeyword = "";
	String prevReplaceWord = "";
	/**
	 * Records whether cut, copy or paste entries were added to the popup, so that a separator
	 * follows them.
	 */
	boolean isCutCopyPaste = false;
	/**
	 * Added to the popup only when text is selected; the word before the first space in each
	 * item's label becomes the tag name in do選択領域へタグ挿入.
	 */
	JMenu jMenuReplace = new JMenu("タグで囲む");
	JMenuItem itemReplaceA = new JMenuItem("a タグ");
	JMenuItem itemReplaceB = new JMenuItem("b タグ");
	JMenuItem itemReplaceDIV = new JMenuItem("div タグ");
	JMenuItem itemReplaceLI = new JMenuItem("li タグ");
	JMenuItem itemReplaceP = new JMenuItem("p タグ");
	JMenuItem itemReplaceSPAN = new JMenuItem("span タグ");
	JMenuItem itemReplaceTD = new JMenuItem("td タグ");
	JMenuItem itemReplaceTH = new JMenuItem("th タグ");
	JMenuItem itemReplaceTR = new JMenuItem("tr タグ");
	
	/**
	 * Marks unsaved changes. Typing and the edit commands set it; a successful saveFile clears it,
	 * and saveWithCheck reads it.
	 */
	boolean changeFlag;

	Keymap keymap;
	
	/**
	 * Returns true only when the parent is a JViewport wider than the preferred width the UI
	 * reports for this pane; outside a viewport it returns false.
	 */
	public boolean getScrollableTracksViewportWidth__(){
        Container parent = getParent();
        if(parent instanceof JViewport){
            int portWidth = ((JViewport)parent).getWidth();
            if(this.getUI().getPreferredSize(this).width < portWidth){
                return true;
            }
            return false;
        }
        return false;
    }

	UndoManager undoManager = new UndoManager();
	/**
	 * Holds the styling edits made while flagUndoableEditHappened is false; stays null when none
	 * are pending.
	 */
	UndoManager undoManagerSub;
	UndoAction undoAction = new UndoAction();
	RedoAction redoAction = new RedoAction();
	UndoRedoListener undoRedoListener = new UndoRedoListener();
	/**
	 * setHTMLAttributes sets this to false while it restyles, so UndoRedoListener holds the
	 * attribute edits in undoManagerSub instead of putting them straight into undoManager.
	 */
	boolean flagUndoableEditHappened = true;
	
    /**
     * Bound to Ctrl+Z by setundoKeymap; it stays disabled until undoManager has something to undo.
     */
    class UndoAction extends AbstractAction{
    	UndoAction(){
    		putValue(NAME,"元に戻す");
    		setEnabled(false);
    	}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Pending styling edits are closed and pushed as one step first, so canUndo sees them
			// and they are undone before the last text edit.
			undoRedoListener.flagend();
			if(undoManager.canUndo()){
				undoManager.undo();
			}
			updateState();
			redoAction.updateState();
		}
		protected void updateState(){
			if(undoManager.canUndo()){
				setEnabled(true);
			}else{
				setEnabled(false);
			}
		}
    }

    /**
     * Bound to Ctrl+Y; mirrors UndoAction, and after a redo it refreshes the undo action's enabled
     * state as well.
     */
    class RedoAction extends AbstractAction{
    	RedoAction(){
    		putValue(NAME,"やり直し");
    		setEnabled(false);
    	}
		@Override
		public void actionPerformed(ActionEvent e) {
			undoRedoListener.flagend();
			if(undoManager.canRedo()){
				undoManager.redo();
			}
			updateState();
			undoAction.updateState();
		}
		protected void updateState(){
			if(undoManager.canRedo()){
				setEnabled(true);
			}else{
				setEnabled(false);
			}
		}
    }

    /**
     * Receives every undoable edit of the document and decides whether it joins a pending group of
     * styling edits or goes straight into undoManager.
     */
    class UndoRedoListener implements UndoableEditListener{
		@Override
		public void undoableEditHappened(UndoableEditEvent e) {
			// During restyling, each edit is held in the sub manager, which is created on the
			// first such edit.
			if (!flagUndoableEditHappened) {
				if (undoManagerSub==null) {
					undoManagerSub = new UndoManager();
				}
				undoManagerSub.addEdit(e.getEdit());
				return;
			}
			
			// The first edit after restyling is added to the pending group, and the closed group
			// becomes one entry, so one undo reverts the edit and its styling together.
			if(undoManagerSub != null){
				undoManagerSub.addEdit(e.getEdit());
				undoManagerSub.end();
				undoManager.addEdit(undoManagerSub);
				undoManagerSub = null;
			}else {
				undoManager.addEdit(e.getEdit());
			}
			// Update state of the action objects.
			undoAction.updateState();
			redoAction.updateState();
		}
		/**
		 * Closes a pending group and pushes it as a single step; undo and redo call it before
		 * acting.
		 */
		public void flagend(){
			if(undoManagerSub != null){
				undoManagerSub.end();
				undoManager.addEdit(undoManagerSub);
				undoManagerSub = null;
			}
		}
    }
    
   
	class MyDocumentListener implements DocumentListener {
	    public void insertUpdate(DocumentEvent e) {
	    }
	    public void removeUpdate(DocumentEvent e) {
	    }
	    public void changedUpdate(DocumentEvent e) {
	    }
	    /**
	     * Prints the event type, the changed length ("character" when it is 1, otherwise
	     * "characters") and the new document length to standard output.
	     */
	    private void displayEditInfo(DocumentEvent e) {
	        Document document = e.getDocument();
	        int changeLength = e.getLength();
	        System.out.println(
	            e.getType().toString() + ": "
	            + changeLength + " character"
	            + ((changeLength == 1) ? ". " : "s. ")
	            + " Text length = " + document.getLength()
	            + ".");
	    }
	}

	/**
	 * Applies the colours from HtmlEditor, fills the tag submenu, registers the listeners and
	 * installs undo handling; the preferred size starts at 800 by 600.
	 */
	public TextEditComponent(){
   		this.setFont(font);
		this.setBackground(HtmlEditor.bgColor);
		this.setForeground(HtmlEditor.fgColor);
		this.setSelectionColor(HtmlEditor.select_bgColor);
		this.setSelectedTextColor(HtmlEditor.select_fgColor);
 		// JTextPane's default styled document is a DefaultStyledDocument; the cast depends on
 		// that.
 		document = (DefaultStyledDocument)this.getStyledDocument();

   		jMenuReplace.add(itemReplaceA);
   		jMenuReplace.add(itemReplaceB);
   		jMenuReplace.add(itemReplaceDIV);
   		jMenuReplace.add(itemReplaceLI);
   		jMenuReplace.add(itemReplaceP);
   		jMenuReplace.add(itemReplaceSPAN);
   		jMenuReplace.add(itemReplaceTD);
   		jMenuReplace.add(itemReplaceTH);
   		jMenuReplace.add(itemReplaceTR);
   		
   		itemReplaceA.addActionListener(this);
   		itemReplaceB.addActionListener(this);
   		itemReplaceDIV.addActionListener(this);
   		itemReplaceLI.addActionListener(this);
   		itemReplaceP.addActionListener(this);
   		itemReplaceSPAN.addActionListener(this);
   		itemReplaceTD.addActionListener(this);
   		itemReplaceTH.addActionListener(this);
   		itemReplaceTR.addActionListener(this);
   		
		this.addKeyListener(this);
		this.addMouseListener(this);
		this.addInputMethodListener(this);
		
		setundoKeymap();
		this.setPreferredSize(new Dimension(800, 600));
	}
	
	/**
	 * Binds Ctrl+Z and Ctrl+Y to the undo and redo actions in the component's keymap and attaches
	 * the undo listener to the current document.
	 */
	void setundoKeymap(){
		keymap = this.getKeymap();
		keymap.addActionForKeyStroke(
				KeyStroke.getKeyStroke(
						KeyEvent.VK_Z, 
						KeyEvent.CTRL_DOWN_MASK), 
						undoAction);
		keymap.addActionForKeyStroke(
				KeyStroke.getKeyStroke(
						KeyEvent.VK_Y, 
						KeyEvent.CTRL_DOWN_MASK),
						redoAction);
		// Removing before adding keeps the listener registered once, even if this method runs
		// again for the same document.
		document.removeUndoableEditListener(undoRedoListener);
		document.addUndoableEditListener(undoRedoListener);
	}
	
	@Override
	public void caretPositionChanged(InputMethodEvent arg0) {
	}
	
	@Override
	public void inputMethodTextChanged(InputMethodEvent arg0) {
	}
	
	@Override
	protected void finalize(){
	}

    private static FontMetrics fontMetrics_By_getMaxStringWidth;

    /**
     * Widens the preferred size to fit the widest line recorded in maxLengthString; the width is
     * never shrunk.
     */
    public void setWidthByMaxLengthString(){
    	// Storing the metrics in a static field makes getMaxStringWidth compare pixel widths from
    	// now on, for every editor.
    	fontMetrics_By_getMaxStringWidth = this.getFontMetrics(font);
    	// "12345" adds a margin of five characters to the measured width.
    	int width = fontMetrics_By_getMaxStringWidth.stringWidth(maxLengthString+"12345");
    	Dimension d = this.getPreferredSize();
    	if (d.width<width) {
			this.setPreferredSize(new Dimension(width, d.height));
			this.validate();
		}
	}
	
	/**
	 * Loads the file into the document and chooses the charset it keeps for saving. Returns false
	 * after showing an error dialog if reading fails.
	 */
	public boolean loadFile(String fullPath, Charset charset) {
		this.fullPath = fullPath;
		File file = new File(fullPath);
		String txt;
		// This local array shadows the hasBOM field and serves as an out parameter of
		// loadTextFile; the field changes only when a BOM is found.
		int[] hasBOM = {0};
		try {
			txt = loadTextFile(file, charset, hasBOM);
			// A BOM takes priority over the charset the caller passed.
			if (hasBOM[0] == 1) {
				this.hasBOM = hasBOM[0];
				this.charset = Charset.forName("UTF-8");
			}else if(charset != null){
				this.charset = charset;
			}else {
				// With no charset given, the text was first decoded with appDefaultCharset; its
				// head is scanned for a declaration, and the file is read again only if a
				// declaration resolves.
				Charset charset2 = getCharset(txt);
				if (charset2 == null) {
					this.charset = appDefaultCharset;
				}else{
					txt = loadTextFile(file, charset2, hasBOM);
					this.charset = charset2;
				}
			}
			// The text is inserted at the caret; in a freshly built editor that makes it the whole
			// content.
			replaceSelection(txt);
			setCaretPosition(0);
			// Colouring clears and then restores flagUndoableEditHappened; setting it again here
			// guards the next user edit.
			setHTMLAttributes(0, document.getLength());
			flagUndoableEditHappened = true;
			requestFocus();
			return true;
		}catch(Exception ex){
			JOptionPane.showMessageDialog(
					this,
					"ファイル読み取りに失敗しました。",
					ex.toString(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * Finds "charset=" or else "encoding=" within the first 256 characters and returns the named
	 * charset, or null. Example: `<meta charset='Shift_JIS'>` becomes `charset="shift_jis"` in the
	 * search copy, and the name is then cut from the original text as "Shift_JIS".
	 */
	public static Charset getCharset(String txt){
		int charsetIdx;
		String charsetName = null;
		int len = txt.length();
		// positions are searched in the lowered prefix, the name is cut from the original text
		String lowerTxt = txt.toLowerCase().substring(0, len > 256? 256 : len).replace('\'', '\"');
		
		charsetIdx = lowerTxt.indexOf("charset=");
		if (charsetIdx != -1) {
			try{
				int start = charsetIdx + "charset=".length();
				if (lowerTxt.charAt(start) == '\"') start++;
				int end = lowerTxt.indexOf('\"', start);
				// Without a closing quote the name stays null, so forName throws; the catch
				// swallows this and the encoding= search runs next.
				if (end != -1) charsetName = txt.substring(start, end);
				return Charset.forName(charsetName);
			}catch (Exception e) {
			}
		}
		charsetIdx = lowerTxt.indexOf("encoding=");
		if (charsetIdx != -1) {
			try{
				int start = charsetIdx + "encoding=".length();
				if (lowerTxt.charAt(start) == '\"') start++;
				int end = lowerTxt.indexOf('\"', start);
				if (end != -1) charsetName = txt.substring(start, end);
				return Charset.forName(charsetName);
			}catch (Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * Returns whichever of the two strings is wider, keeping source on ties or when either is
	 * null.
	 */
	private static String getMaxStringWidth(String source, String target){
		String rc = source;
		if (target == null || source == null) return source;
		if(fontMetrics_By_getMaxStringWidth != null){
			int source_width = fontMetrics_By_getMaxStringWidth.stringWidth(source);
			int target_width = fontMetrics_By_getMaxStringWidth.stringWidth(target);
			if (target_width > source_width) {
				rc = target;
			}
		}else{
			// Without font metrics, each character above 255 that is not a control character
			// counts twice. Example: "abc" counts 3 and "あい" counts 4, so "あい" wins.
			char[] ac = source.toCharArray();
			int len = ac.length;
			for (int i = 0; i < ac.length; i++) {
				if (ac[i] > 255 && !Character.isISOControl(ac[i])) {
					len++;
				}
			}
			ac = target.toCharArray();
			int targetLen = ac.length;
			for (int i = 0; i < ac.length; i++) {
				if (ac[i] > 255 && !Character.isISOControl(ac[i])) {
					targetLen++;
				}
			}
			if (targetLen > len) {
				rc = target;
			}
		}
		return rc;
	}
	
	/**
	 * Shared by every editor. loadTextFile resets it, loadTextFile and setHTMLAttributes grow it
	 * line by line, and setWidthByMaxLengthString reads it.
	 */
	private static String maxLengthString = "";
	
	/**
	 * Reads the file one character at a time, records the widest line in maxLengthString, and
	 * returns the text with every line ending turned into "\n". A charset of null means
	 * appDefaultCharset, after the BOM check.
	 */
	private static String loadTextFile(File file, Charset charset, int[] hasBOM) throws Exception {
		maxLengthString = "";
		StringBuffer readStringBuff = new StringBuffer();
		StringBuffer lineBuff = new StringBuffer();

		FileInputStream inputStream = new FileInputStream(file);
		// The BOM check runs only when the charset is unknown or UTF-8 and the file has at least
		// three bytes.
		if (file.length() >= 3 && (charset == null || charset.name().equalsIgnoreCase("UTF-8"))) {
			byte [] ab3 = new byte[3];
			inputStream.read(ab3);
			if (Arrays.equals(ab3, utf8bom)) {
				hasBOM[0] = 1;
				charset = Charset.forName("UTF-8");
			}else {
				// No BOM was found, so the stream is reopened to decode from the first byte again.
				inputStream.close();
				inputStream = new FileInputStream(file);
			}
		}
		InputStreamReader reader = new InputStreamReader(inputStream ,charset != null ? charset : appDefaultCharset);
		try {
		int beforeCharacter = 0;
		// Every character read is echoed to standard output as the character and its hex code,
		// eight to a row.
		System.out.println("\nloadTextFile:"+file+","+charset);
		int d = 0;
		int character;
		while ((character = reader.read()) != -1) {
			d++;
			System.out.print((Character.isISOControl(character) ? "" : (char)(character))+"("+Integer.toHexString(character)+")  ");
			if (d == 8) {
				d = 0;
				System.out.println("");
			}
			// a CR ends a line; the LF of a CR LF is then skipped
			if (character == 10) {
				// Example: "a\r\nb" yields "a\nb": the CR ends the line, and this LF is skipped
				// because the previous character was 13.
				if (beforeCharacter != 13) {
					lineBuff.append("\n");
					readStringBuff.append(lineBuff);
					maxLengthString = getMaxStringWidth(maxLengthString, lineBuff.toString());
					lineBuff = new StringBuffer();
				}
			}else if (character == 13) {
				lineBuff.append("\n");
				readStringBuff.append(lineBuff);
				maxLengthString = getMaxStringWidth(maxLengthString, lineBuff.toString());
				lineBuff = new StringBuffer();
			}else {
				lineBuff.append((char)(character));
			}
			beforeCharacter = character;
		}
		// A last line without a line break is still appended.
		readStringBuff.append(lineBuff);
		} finally {
		reader.close();
		inputStream.close();
		}
		return readStringBuff.toString();
	}
	
	/**
	 * Reads the whole file in one read call and decodes it with the platform default charset;
	 * files over Integer.MAX_VALUE bytes, or a read shorter than the file length, raise
	 * IOException.
	 */
	private static String loadBinaryFile(File file) throws Exception{
		String isoStr = "";
		FileInputStream inStream = new FileInputStream(file);
		long fileByteSize = file.length();
		if (fileByteSize > Integer.MAX_VALUE) {
			throw new IOException("ファイルが大きすぎて編集はできません");
		}
    	byte[] source = new byte[(int)fileByteSize];
    	if (inStream.read(source) != fileByteSize) {
    		inStream.close();
			throw new IOException("ファイル読み込み失敗");
		}
    	else{
	    	inStream.close();
	    	isoStr = new String(source);
    	}
		return isoStr;
	}

	/**
	 * Asks before closing when there are unsaved changes. Returns YES_OPTION after a successful
	 * save, NO_OPTION to discard or when nothing changed, and CANCEL_OPTION on cancel or on a
	 * failed save, so the caller keeps the file open.
	 */
	int saveWithCheck(){
		if (changeFlag) {
			int ok = JOptionPane.showConfirmDialog(
					fileEditFrame, 
					"ファイル:「" + this.fullPath + "」が\n" + 
					"保存されていません。上書き保存していいですか？。",
					"確認", 
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE
					);
			
			// OK_OPTION and YES_OPTION share the value 0, so this matches the Yes button.
			if(ok == JOptionPane.OK_OPTION){
				if (!this.saveFile()) {
					return JOptionPane.CANCEL_OPTION;	// 保存できなかったので閉じない
				}
				this.changeFlag = false;
				return JOptionPane.YES_OPTION;
			}else if(ok == JOptionPane.NO_OPTION){
				return JOptionPane.NO_OPTION;
			}else {
				return JOptionPane.CANCEL_OPTION;
			}
		}
		return JOptionPane.NO_OPTION;
	}
	
	/**
	 * Encodes the whole text in charset and overwrites fullPath, returning false after an error
	 * dialog on any failure.
	 */
	public boolean saveFile() {
		File file = new File(this.fullPath);
		FileOutputStream oStream;
		try{
			if (charset == null) {
				charset = appDefaultCharset;
			}
			byte[] b = this.getText().getBytes(charset.name());
    	    oStream = new FileOutputStream(file);
    	    try {
    	    // The BOM is written only for hasBOM 1, whatever the charset.
    	    if (hasBOM == 1) {
    	    	oStream.write(utf8bom);
			}
    	    oStream.write(b);
    	    } finally {
	    	oStream.close();
    	    }
		}catch(Exception ex){
			JOptionPane.showMessageDialog(
					this,
					"ファイル書き込みに失敗しました。",
					ex.toString(),
					JOptionPane.ERROR_MESSAGE
			);
			return false;
		}
		// The change flag is cleared only after a successful write.
		this.changeFlag = false;
		return true;
	}

	static Charset appDefaultCharset = Charset.defaultCharset();
	/**
	 * These extensions are given to every filter built by initFileChooser and save-as.
	 */
	static String[] useExtensions = { "htm", "html", "txt", "css", "js", "java", "jsp", "php", "cgi", "xml", "bat", "pl", "py"};

	/**
	 * Starts the chooser in the working directory with a default filter for appDefaultCharset, an
	 * explicit UTF-8 filter when the default differs, and one filter for each other available
	 * charset.
	 */
	public static void initFileChooser(JFileChooser saveFileChooser){
		String curDir = System.getProperty("user.dir");
		File file = new File(curDir);
		System.out.println(file);
		saveFileChooser.setCurrentDirectory(file);
		
		MyFilter filter = new MyFilter(
				"HTMLファイル("+
				appDefaultCharset+
				")デフォルト", 
				useExtensions);
		saveFileChooser.setFileFilter(filter);
		
		// UTF-8 gets its own entry only when it is not already the default charset.
		if (!appDefaultCharset.name().equalsIgnoreCase("UTF-8")) {
			MyFilter filter2 = new MyFilter(
					"HTMLファイル("+
					Charset.forName("UTF-8").name()+
					")", 
					useExtensions);
			saveFileChooser.addChoosableFileFilter(filter2);
		}
		
		Set<String> keys = charsetmap.keySet();
		
		if (fileFilterMap == null) {
			fileFilterMap = new TreeMap<String, FileFilter>();
			for (String charset : keys) {
				MyFilter file_filter = new MyFilter(
						"HTMLファイル("+charset+")", 
						useExtensions);
				fileFilterMap.put(charset, file_filter);
			}
		}
		
		// UTF-8 is skipped here because one of the entries above already offers it.
		for (String charset : keys) {
			if (charset.equalsIgnoreCase("UTF-8")) {
				continue;
			}
			FileFilter file_filter = fileFilterMap.get(charset);
			saveFileChooser.addChoosableFileFilter(file_filter);
		}
		
	}
	/**
	 * Save-as: the filter chosen in the dialog decides the charset and whether a BOM is written,
	 * then the file is re-keyed in FileEditPanel.fileMap, the tab is renamed and the file is
	 * saved.
	 */
	public void do名前を付けて保存(){
		JFileChooser saveFileChooser = new JFileChooser();
		//ファイルフィルター
		TextEditComponent.initFileChooser(saveFileChooser);
		// A filter whose description ends with this suffix means UTF-8 without a BOM.
		String none_bom = "NONE BOM";
		MyFilter file_filter = new MyFilter(
				"HTMLファイル(UTF-8)"+none_bom, 
				useExtensions);
		saveFileChooser.addChoosableFileFilter(file_filter);
		
		if (fullPath != null) {
			File selectedFile = new File(fullPath);
			saveFileChooser.setCurrentDirectory(selectedFile);
			saveFileChooser.setSelectedFile(selectedFile);
		}
		
		// Preselects the filter of the current charset, so an unchanged dialog keeps the encoding.
		if (charset != null) {
			FileFilter filter= fileFilterMap.get(charset.name());
			saveFileChooser.setFileFilter(filter);
		}
		//ダイアログを表示し、結果を得る。
		if ( saveFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION ){

			Charset set = appDefaultCharset;
			hasBOM = 0;
			// The charset name is the text between the parentheses of the description. Examples:
			// "HTMLファイル(Shift_JIS)" gives Shift_JIS with hasBOM 0, and "HTMLファイル(UTF-8)" gives
			// UTF-8 with hasBOM 1.
			String fileFilterName = saveFileChooser.getFileFilter().getDescription();
			
			if (fileFilterName.endsWith(none_bom)) {
				hasBOM = 0;
				set = Charset.forName("UTF-8");
			}else {
				int start = fileFilterName.indexOf("(");
				int end = fileFilterName.indexOf(")");
				if (start != -1 && end != -1) {
					String name = fileFilterName.substring(start+1,end);
					set = charsetmap.get(name);
					if (name.equalsIgnoreCase("UTF-8")) {
						hasBOM = 1;
					}
				}
			}
			
			// Rewrites the charset declaration in the text and sets this.charset before saving, so
			// the saved bytes match the declaration.
			changeキャラセット記述変更(set.name());
			// The open-file map is keyed by path, so the entry moves from the old path to the new
			// one.
			FileEditPanel.fileMap.remove(fullPath);
			fullPath = saveFileChooser.getSelectedFile().getAbsolutePath();
			FileEditPanel.fileMap.put(fullPath, this);
			// The selected tab is renamed, on the assumption that it holds this editor.
			JTabbedPane tabbedPane = fileEditFrame.fileEditPanel.tabbedPane;
			int i = tabbedPane.getSelectedIndex();
			tabbedPane.setTitleAt(i, FileEditPanel.getFileName(fullPath));
			saveFile();
		}
	}

	public void showBrowser() {
		FileEditPanel.showBrowser(this.fullPath);		
	}

	/**
	 * While Ctrl is held, any other key except Z and Y asks JMenuString for a popup built from the
	 * text before the selection start and that key code, and shows it at the caret.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if(keyCode == KeyEvent.VK_CONTROL){
			ctrlKeyPressed = true;
			return;
		}
		int pos = this.getSelectionStart();
		if (ctrlKeyPressed 
				&& pos != -1
				&& keyCode != KeyEvent.VK_Z 
				&& keyCode != KeyEvent.VK_Y) {
			try{
				// modelToView gives the caret's rectangle, which places the popup at the insertion
				// point.
				Rectangle modelToView = this.modelToView(pos);
				String precedingText = this.document.getText(0, pos);
				JPopupMenu popup = JMenuString.getPopupMenu(HtmlEditor.menuStringList, precedingText, keyCode, this);
				if (popup != null) {
					popup.show(this, modelToView.x, modelToView.y);
					// Clearing the flag keeps a second key pressed before Ctrl is released from
					// opening another popup.
					ctrlKeyPressed = false;
				}
			}catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		prevPressedKeyCode = keyCode;
	}

	/**
	 * Handles Ctrl+S and Ctrl+G, tracks Ctrl release, and recolours the whole document after keys
	 * that can change text or end input-method conversion.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		int keyCode = e.getKeyCode();
		int docLength = document.getLength();
		// Saving goes through the panel's save button, so the panel's own save handling runs.
		if(ctrlKeyPressed && keyCode == KeyEvent.VK_S){
			fileEditFrame.fileEditPanel.btnSave.doClick();
			return;
		}
		if (ctrlKeyPressed && keyCode == KeyEvent.VK_G){
			// The dialog is created on first use; later it is pointed at this editor and shown
			// again.
			if (setCaretDialog == null) {
				setCaretDialog = new SetCaretDialog(this);
			}else {
				setCaretDialog.edit = this;
				setCaretDialog.setVisible(true);
			}
		}
		if(keyCode == KeyEvent.VK_CONTROL){
			ctrlKeyPressed = false;
		}

		// Recolours only when the caret equals the insert offset the input method reports, the key
		// is one of those listed, and the previous key pressed was not C.
		if ( 
			this.getCaretPosition() == this.getInputMethodRequests().getInsertPositionOffset()
		&& 
			 (keyCode == KeyEvent.VK_CONTROL
			|| keyCode == KeyEvent.VK_ENTER 		
			|| keyCode == KeyEvent.VK_BACK_SPACE
			|| keyCode == KeyEvent.VK_DELETE
			|| keyCode == KeyEvent.VK_C
			|| keyCode == KeyEvent.VK_V
			|| keyCode == KeyEvent.VK_COMPOSE
			|| keyCode == KeyEvent.VK_CONVERT
			|| keyCode == KeyEvent.VK_NONCONVERT
			|| keyCode == KeyEvent.VK_FULL_WIDTH
			|| keyCode == KeyEvent.VK_HALF_WIDTH
			|| keyCode == KeyEvent.VK_INPUT_METHOD_ON_OFF
			)
		 &&
		 !(prevPressedKeyCode == KeyEvent.VK_C)
		) {
			setHTMLAttributes(0, docLength);
		}
		if (prevDocLength != docLength) {
			prevDocLength = docLength;
		}
	}

	/**
	 * Any typed character marks the file as changed.
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		changeFlag = true;
	}

	/**
	 * Handles both the tag items of the wrap submenu and JMenuString entries from the Ctrl popup;
	 * do選択領域へタグ挿入 returns at once for any other source.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		do選択領域へタグ挿入(o);
		try{
			if (o instanceof JMenuString){
				JMenuString keyString = (JMenuString)o;
				int point = this.getSelectionStart();
				document.insertString(point, keyString.item, null);
				// Example: item "<b></b>" has "</" at 3, so backCaretLen is 4; a caret after the
				// inserted text steps back 4 to sit between the tags.
				int idx = keyString.item.indexOf("</");
				if (idx != -1) {
					int backCaretLen = keyString.item.length() - idx;
					int caretPosition = this.getCaretPosition();
					if (caretPosition > backCaretLen) {
						this.setCaretPosition(caretPosition - backCaretLen);
					}
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Searches forward from just past the previous match. At the end it offers to restart from the
	 * top or to clear highlights and restart. Returns true and selects and highlights the match
	 * when one is found.
	 */
	boolean downSearch(String keyword){
		try{
			// Example: a previous match "ab" at 10 makes the search start at 12, so the same match
			// is not found again.
			int start = this.prevFoundPosition + prevKeyword.length();
			int lastPos = this.document.getLength();
			String dt = this.document.getText(0, lastPos);
			
			int pos = dt.indexOf(keyword, start);
			if (pos == -1) {
				// The cursor is reset before the dialog, so even after "stop" the next search
				// starts from the top.
				prevFoundPosition = 0;
				prevKeyword = "";
				Object[] possibilities = {"上から再び探します" , "クリアして再び探します" , "止めます"};

				int ok = JOptionPane.showOptionDialog(
						this,
						"「"+ keyword + "」の文字列は\n"
						+ "もう見つかりません。" ,
						"最後まで探しました" ,
						JOptionPane.DEFAULT_OPTION ,
						JOptionPane.WARNING_MESSAGE ,
						null ,
						possibilities ,
						possibilities[0] );
				// The third choice has index 2, which equals CANCEL_OPTION, so choosing it also
				// ends the search.
				if (ok == JOptionPane.CLOSED_OPTION ||
					ok == JOptionPane.CANCEL_OPTION) {
					return false;
				}
				if (ok == 1) {
					removeHighlights(this);
				}
				setSelectionStart(0);
				setSelectionEnd(0);
				// Searches again from 0; if the keyword is absent everywhere, the method returns
				// false.
				pos = dt.indexOf(keyword, 0);
			}
			if (pos == -1) {
				return false;
			}
			prevFoundPosition = pos;
			prevKeyword = keyword;
			this.setSelectionStart(prevFoundPosition);
			this.setSelectionEnd(prevFoundPosition + keyword.length());
			addHighlight(this, pos, pos+keyword.length(), HtmlEditor.highlight_SelectColor);
			this.requestFocus();
			return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
	}
	
	/**
	 * Replaces the selection only when it is exactly the keyword; otherwise it searches onward
	 * from the selection start and returns false. After a replacement it moves to the next match.
	 */
	public boolean downReplace(String keyword, String replacement){
		try{
			int lastPos = this.document.getLength();
			String dt = this.document.getText(0, lastPos);
			
			int pos = this.getSelectionStart();
			int endPos = this.getSelectionEnd();
			// With no selection, this call only finds and selects the next occurrence for a later
			// replace.
			if (pos == endPos || pos == -1 || endPos == -1) {
				prevFoundPosition = pos;
				downSearch(keyword);
				return false;
			}
			if (!dt.substring(pos, endPos).equals(keyword)) {
				prevFoundPosition = pos;
				downSearch(keyword);
				return false;
			}
			this.replaceSelection(replacement);
			addHighlight(this, pos, pos + replacement.length(), HtmlEditor.highlight_replaceColor);
			prevFoundPosition = pos;
			// Setting prevKeyword to the replacement makes the next search start after the
			// inserted text. Example: "ab" replaced by "xyz" at 10 continues from 13.
			prevKeyword = replacement;
			downSearch(keyword);
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		changeFlag = true;
		return true;
	}
	
	/**
	 * Searches backward from one character before the previous match; at the top it offers to
	 * restart from the end. Selection, highlight and the return value work as in downSearch.
	 */
	public boolean upSearch(String keyword){
		try{
			// A start below 0, such as after a match at 0 or a reset to 0, wraps the search to the
			// end of the text.
			int start = this.prevFoundPosition -1;
			int lastPos = this.document.getLength();
			if (start < 0) {
				start = lastPos;
			}
			String dt = this.document.getText(0, lastPos);
			int pos = dt.lastIndexOf(keyword, start);
			if (pos == -1) {
				// After a miss the cursor moves to the end, so the next call scans from the
				// bottom.
				prevFoundPosition = lastPos;
				prevKeyword = keyword;
				Object[] possibilities = {"下から再び探します" , "クリアして再び探します" , "止めます"};

				int ok = JOptionPane.showOptionDialog(
						this,
						"「"+ keyword + "」の文字列は\n"
						+ "もう見つかりません。" ,
						"最後まで探しました" ,
						JOptionPane.DEFAULT_OPTION ,
						JOptionPane.WARNING_MESSAGE ,
						null ,
						possibilities ,
						possibilities[0] );
				if (ok == JOptionPane.CLOSED_OPTION ||
					ok == JOptionPane.CANCEL_OPTION) {
					return false;
				}
				if (ok == 1) {
					removeHighlights(this);
				}
				setSelectionStart(lastPos);
				setSelectionEnd(lastPos);
				pos = dt.lastIndexOf(keyword, lastPos);
			}
			if (pos == -1) {
				return false;
			}
			prevFoundPosition = pos;
			prevKeyword = keyword;
			this.setSelectionStart(prevFoundPosition);
			this.setSelectionEnd(prevFoundPosition + keyword.length());
			addHighlight(this, pos, pos+keyword.length(), HtmlEditor.highlight_SelectColor);
			this.requestFocus();
			return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
	}
	
	/**
	 * Backward twin of downReplace; prevKeyword is left unchanged, and the next search starts
	 * before the replaced text, so it is not matched again.
	 */
	public boolean upReplace(String keyword, String replacement){
		try{
			int lastPos = this.document.getLength();
			String dt = this.document.getText(0, lastPos);
			
			int pos = this.getSelectionStart();
			int endPos = this.getSelectionEnd();
			if (pos == endPos || pos == -1 || endPos == -1) {
				prevFoundPosition = pos;
				upSearch(keyword);
				return false;
			}
			if (!dt.substring(pos, endPos).equals(keyword)) {
				prevFoundPosition = pos;
				upSearch(keyword);
				return false;
			}
			this.replaceSelection(replacement);
			addHighlight(this, pos, pos + replacement.length(), HtmlEditor.highlight_replaceColor);
			prevFoundPosition = pos;
			upSearch(keyword);
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		changeFlag = true;
		return true;
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	/**
	 * The right button builds a new popup each time. Entries depend on the state: cut and copy
	 * need a selection, paste needs text on the clipboard, and the tag and entity entries need
	 * selected text.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {
			Point point = e.getPoint();
			JPopupMenu popup = new JPopupMenu();
			JMenuItem item;
			isCutCopyPaste = false;
			
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable trans = clipboard.getContents(null);
			try {
				String selectedText = this.getSelectedText();
				if (selectedText != null && selectedText.length() > 0) {
					isCutCopyPaste = true;
					item = new JMenuItem("カット");
					item.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							cut();
						}
					});
					popup.add(item);
					item = new JMenuItem("コピー");
					item.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							copy();
						}
					});
					popup.add(item);
				}
				
				// Items added before getTransferData throws stay in the popup, while the paste
				// item is skipped.
				trans.getTransferData(DataFlavor.stringFlavor);	// 文字列が無ければ例外となり、貼り付けを出さない
				item = new JMenuItem("貼り付け");
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						paste();
					}
				});
				popup.add(item);
				isCutCopyPaste = true;
			}catch (Exception e2) {
			}
			if (isCutCopyPaste ){
				popup.addSeparator();
			}
			
			String selectedText = this.getSelectedText();
			// Only a selection on one line can become the search keyword.
			if(selectedText != null && selectedText.length() > 0 && selectedText.split("\n").length == 1){
				item = new JMenuItem("検索文字として登録");
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						fileEditFrame.fileEditPanel.cmbKeySearch.textField.setText(getSelectedText());
						fileEditFrame.fileEditPanel.btnDownSearch.setEnabled(true);
						fileEditFrame.fileEditPanel.btnUpSearch.setEnabled(true);
					}
				});
				popup.add(item);
			}
			
			item = new JMenuItem("この位置を選択開始位置に変更");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Moves the search cursor to the selection start; the -1 check resets it to 0.
					prevFoundPosition = getSelectionStart();
					if (prevFoundPosition == -1) {
						prevFoundPosition = 0;
					}
				}
			});
			popup.add(item);
			
			item = new JMenuItem("ハイライトをクリア");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					removeHighlights(TextEditComponent.this);
				}
			});
			popup.add(item);

			item = new JMenuItem("指定行番号へカーソル移動");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (setCaretDialog == null) {
						setCaretDialog = new SetCaretDialog(TextEditComponent.this);
					}else {
						setCaretDialog.edit = TextEditComponent.this;
						setCaretDialog.setVisible(true);
					}
				}
			});
			popup.add(item);
			
			popup.addSeparator();
			
			item = new JMenuItem("色を選択してコード挿入");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Color color;
					// The first use starts from black; later dialogs start from the colour picked
					// last.
					if (colorChooser == null) {
						colorChooser = new JColorChooser();
						color = new Color(0, 0, 0);
					}else {
						color = colorChooser.getColor();
					}
					color = JColorChooser.showDialog(TextEditComponent.this,
									"色を選択ください",
									color
									);
					if (color == null) {
						return;
					}
					colorChooser.setColor(color);
					int point = getSelectionStart();
					int r = color.getRed();
					int g = color.getGreen();
					int b = color.getBlue();

					// Example: red 255, green 128 and blue 0 insert "#FF8000" at the selection
					// start.
					String colorCode = String.format("#%02X%02X%02X", r, g, b);
					try {
						document.insertString(point, colorCode, null);
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			popup.add(item);
			
			item = new JMenuItem("フォント・サイズ変更");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FontChooser dlg = new FontChooser(fileEditFrame);
					dlg.setCurrentFont(getFont());
					dlg.setVisible(true);
					// The font field is replaced so that setWidthByMaxLengthString measures with
					// the chosen font.
					font = dlg.getCurrentFont();
					setFont(font);
				}
			});
			popup.add(item);
			
			item = new JMenuItem("キャラセット指定で開き直す");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FileEditPanel.doダイアログを開く(fullPath, charset);
				}
			});
			popup.add(item);
			
			item = new JMenuItem("名前を付けて保存");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					do名前を付けて保存();
				}
			});
			popup.add(item);
			
			popup.addSeparator();
			String selectedStr = getSelectedText();
			String[] splitStr = null;
			if (selectedStr != null) {
				splitStr = selectedStr.split("\n");
			}
			// split never returns a null element, so these entries appear whenever any text is
			// selected.
			if (splitStr != null && splitStr[0] != null) {
				item = new JMenuItem("< > & を特殊文字列へ変換");
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						do選択領域特殊文字列へ変換();
					}
				});
				popup.add(item);
			}
			if (splitStr != null && splitStr[0] != null) {
				item = new JMenuItem("< > & へ戻す変換");
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						do選択領域特殊文字列を戻す変換();
					}
				});
				popup.add(item);
			}

			if (selectedStr != null && selectedStr.length() > 0 ) {
				popup.add(jMenuReplace);
			}

			//イベントから得たコンポーネントとマウス座標を指定してJPopupMenuを表示
			popup.show(this, point.x, point.y);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {		
	}

	@Override
	public void mouseExited(MouseEvent e) {		
	}
	
	/**
	 * Removes every highlight painted by a DefaultHighlightPainter, which includes every highlight
	 * made by addHighlight.
	 */
	public static void removeHighlights(JTextComponent textComp) {
		Highlighter hilite = textComp.getHighlighter();
		Highlighter.Highlight[] hilites = hilite.getHighlights();
		for (int i = 0; i < hilites.length; i++) {
			if (hilites[i].getPainter()
					instanceof DefaultHighlighter.DefaultHighlightPainter) {
				hilite.removeHighlight(hilites[i]);
			}
		}
	}
	/**
	 * Highlights every occurrence of each pattern after clearing the earlier highlights.
	 */
	public static void setHighlight(JTextComponent textComp, String[] patterns) {
		// First remove all old highlights
		removeHighlights(textComp);

		// Look for tokens and highlight them
		try {
			// Get the text pane's document
			Document doc = textComp.getDocument();
			String text = doc.getText(0, doc.getLength());
			for (int i = 0; i < patterns.length; i++) {
				int pos_ = 0;
				for (;;) {
					pos_ = text.indexOf(patterns[i], pos_);
					if (pos_ == -1) {
						break;
					}
					addHighlight(textComp, pos_, pos_ + patterns[i].length(),
							HtmlEditor.highlight_SelectColor);
					// Jumping past the match keeps matches from overlapping. Example: "aa" in
					// "aaa" is highlighted only at 0.
					pos_ += patterns[i].length();
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each call makes a new painter in the given colour; a BadLocationException for an
	 * out-of-range span is printed, and no highlight is added.
	 */
	public static void addHighlight(JTextComponent textComp, int start, int end, Color color) {
		Highlighter hilite = textComp.getHighlighter();
		Highlighter.HighlightPainter painter =
					new DefaultHighlighter.DefaultHighlightPainter( color );

        // Create highlighter using private painter and apply around pattern
		 try {
			hilite.addHighlight(start, end, painter);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the caret to the start of the given line, where 1 is the first line. Numbers below 1
	 * or past the last line leave the caret where it is.
	 */
	public void setLineCaret(int linecaret) {
    	Document document;
    	document = getDocument();
    	int i = 0;
		try {
			String text = document.getText(0, document.getLength());
			// 文字の配列を取り出す
			char[] val = text.toCharArray();
			for (int j = 0; j < val.length && linecaret != 1; j++) {
				if(val[j] == '\n'){
					linecaret--;
				}
				i++;
			}
			if(linecaret == 1){
				setCaretPosition(i);
				requestFocus();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets this.charset to the named charset and rewrites the first charset= value inside a tag,
	 * or else an encoding= value in a "<?" tag near the start, in red. A name missing from
	 * charsetmap changes nothing.
	 */
	public void changeキャラセット記述変更(String charsetName) {
		try{
	    	Charset charset = charsetmap.get(charsetName);
	    	if (charset == null) {
				return;
			}
	    	this.charset = charset;
			String text = document.getText(0, document.getLength());
	    	int charsetIdx = 0;
			for (;;) {
		    	// Each pass starts at a "<" and searches for "charset=" from there; a match past
		    	// that tag's ">" makes the scan resume from the ">".
		    	charsetIdx = text.indexOf("<", charsetIdx);
		    	if (charsetIdx == -1) {
					break;
				}
		    	scanOver: {
					int endHtmlTag = text.indexOf(">", charsetIdx);
					if (endHtmlTag == -1) {
						break scanOver;
					}
					charsetIdx = text.indexOf("charset=", charsetIdx);
					if (charsetIdx == -1) {
						break scanOver;
					}
					charsetIdx = charsetIdx + "charset=".length();
					if (charsetIdx > endHtmlTag) {
						charsetIdx = endHtmlTag;
						continue;
					}
					char term = text.charAt(charsetIdx);
					int end;
					// A quote right after "=" delimits the value. An unquoted value ends at the
					// next double or else single quote.
					if (term == '\"' || term == '\'') {
						charsetIdx = charsetIdx + 1;
						end = text.indexOf(term, charsetIdx);
					}else{
						end = text.indexOf('\"', charsetIdx);
						if (end == -1) {
							end = text.indexOf('\'', charsetIdx);
						}
					}
					
					if (end == -1) {
						charsetIdx = endHtmlTag;
						continue;
					}
					int lengs = end - charsetIdx;
					// Values longer than 20 characters are left alone, and the method returns
					// without trying encoding=.
					if (lengs > 20) {
						return;
					}
					// Example: in `<meta charset="Shift_JIS">` the 9 characters Shift_JIS are
					// removed and "UTF-8" is inserted at the same spot.
					document.remove(charsetIdx, lengs);
		    		SimpleAttributeSet set = new SimpleAttributeSet();
			    	set.addAttribute(StyleConstants.Foreground, Color.red);
		    		document.insertString(charsetIdx, this.charset.name(), set);
					return;
				}
				// This is reached only when a "<" has no ">" after it or no "charset=" follows,
				// and it ends the charset= scan.
				break;
			}
	    	charsetIdx = 0;
			// The encoding= scan looks only at "<?" tags that begin before index 256.
			for (;charsetIdx != -1 && charsetIdx < 256; ) {
		    	charsetIdx = text.indexOf("<?", charsetIdx);
		    	if (charsetIdx == -1) {
					break;
				}
		    	scanOver: {
					int endHtmlTag = text.indexOf(">", charsetIdx);
					if (endHtmlTag == -1) {
						break scanOver;
					}
					charsetIdx = text.indexOf("encoding=", charsetIdx);
					if (charsetIdx == -1) {
						break scanOver;
					}
					charsetIdx = charsetIdx + "encoding=".length();
					if (charsetIdx > endHtmlTag) {
						charsetIdx = endHtmlTag;
						continue;
					}
					char term = text.charAt(charsetIdx);
					int end;
					if (term == '\"' || term == '\'') {
						charsetIdx = charsetIdx + 1;
						end = text.indexOf(term, charsetIdx);
					}else{
						end = text.indexOf('\"', charsetIdx);
						if (end == -1) {
							end = text.indexOf('\'', charsetIdx);
						}
					}
					
					if (end == -1) {
						charsetIdx = endHtmlTag;
						continue;
					}
					int lengs = end - charsetIdx;
					if (lengs > 20) {
						return;
					}
					document.remove(charsetIdx, lengs);
		    		SimpleAttributeSet set = new SimpleAttributeSet();
			    	set.addAttribute(StyleConstants.Foreground, Color.red);
			    	document.insertString(charsetIdx, this.charset.name(), set);
					return;
				}
				break;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    int countSetHTMLAttributes = 0;
    
	/**
	 * Recolours the document: tags that start with an HTML keyword up to their closing ">", other
	 * keywords standing alone, and a quote left open at a line break in red. It also records the
	 * widest line in maxLengthString.
	 */
	public void setHTMLAttributes(int pos, int len) {
		// The global flag in HtmlEditor switches all colouring off.
		if (!HtmlEditor.m_属性変更flag) {
			return;
		}
		if (len < 3) {
			return;
		}
		// A counter other than 0 means a call is already running, so a nested call returns; the
		// running call decrements the counter again at the end.
		if (countSetHTMLAttributes++ != 0) {
			countSetHTMLAttributes--;
			System.out.println("countSetHTMLAttributes:"+countSetHTMLAttributes);
			return;
		}
		// The attribute edits below go to the undo sub manager and join the next user edit as one
		// undo step.
		flagUndoableEditHappened = false;
		int caretPosition = this.getCaretPosition();
		int startTxtPos = 0;
		int startQuot = -1;
		int startDoubleQuot = -1;
		int startLine = 0;
		String lineString = "";
		int htmlStartIdx = -1;
		SimpleAttributeSet blankhighlightset = new SimpleAttributeSet();
		SimpleAttributeSet errorhighlightset = new SimpleAttributeSet();
		try {
			// The character before the caret is reset separately, also before returning, so new
			// typing does not inherit a keyword colour.
			document.setCharacterAttributes(caretPosition-1, 1, blankhighlightset, true);
			document.setCharacterAttributes(pos, len, blankhighlightset, true);
			SimpleAttributeSet htmlKeyHhlset = new SimpleAttributeSet();
			StyleConstants.setForeground(htmlKeyHhlset, HtmlEditor.html_fgColor);
			StyleConstants.setBackground(htmlKeyHhlset, HtmlEditor.html_bgColor);
			SimpleAttributeSet etcKeyHhlset = new SimpleAttributeSet();
			StyleConstants.setForeground(etcKeyHhlset, HtmlEditor.etckey_fgColor);
			StyleConstants.setForeground(errorhighlightset, Color.RED);
			// Positions in this text are used as document offsets, which matches the document only
			// when pos is 0, as every call here passes.
			String all = this.document.getText(pos, len);
			outerLoop:
			for (; startTxtPos < all.length();) {
				// Each line break ends a line for the width tracking; the recorded line includes
				// the '\n' it began with.
				if (all.charAt(startTxtPos) == '\n') {
					lineString = all.substring(startLine, startTxtPos);
					maxLengthString = getMaxStringWidth(maxLengthString, lineString);
					startLine = startTxtPos;
				}
				// Quotes are tracked throughout the text, inside and outside tags; an opening
				// quote is only remembered, and nothing is coloured yet.
				if (startQuot == -1 && all.charAt(startTxtPos) == '\'') {
					startQuot = startTxtPos;
					startTxtPos++;
					continue;
				}else if(startQuot != -1 && all.charAt(startTxtPos) == '\'' && all.charAt(startTxtPos -1) != '\\'){
					// A quote preceded by a backslash does not close the string.
					startQuot = -1;
					startTxtPos++;
					continue;
				}
				if (startDoubleQuot == -1 && all.charAt(startTxtPos) == '\"') {
					startDoubleQuot = startTxtPos;
					startTxtPos++;
					continue;
				}else if(startDoubleQuot != -1 && all.charAt(startTxtPos) == '\"' && all.charAt(startTxtPos -1) != '\\'){
					startDoubleQuot = -1;
					startTxtPos++;
					continue;
				}else if(startQuot == -1 && startDoubleQuot == -1){
					// Keywords are tested only outside quotes and outside an open tag; an HTML
					// keyword opens a tag, and the text up to its ">" is coloured later.
					if (htmlStartIdx == -1 && HtmlEditor.htmKeyWords != null) {
						//HTMLリガードキーワードをチェックする
						for (int i2 = 0; i2 < HtmlEditor.htmKeyWords.length; i2++) {
							if (all.startsWith(HtmlEditor.htmKeyWords[i2], startTxtPos)) {
								htmlStartIdx = startTxtPos;
								startTxtPos += (HtmlEditor.htmKeyWords[i2].length());
								continue outerLoop;
							}
						}
						//その他キーワード
						for (int i2 = 0; i2 < HtmlEditor.etcKeyWords.length; i2++) {
							// Other keywords must stand alone. Example: "if" matches in "(if " but
							// not in "gif", because 'g' can start an identifier.
							if (all.startsWith(HtmlEditor.etcKeyWords[i2], startTxtPos)
									&& isSeparator(all, startTxtPos-1)
									&& isSeparator(all, startTxtPos + HtmlEditor.etcKeyWords[i2].length())) {
								document.setCharacterAttributes(startTxtPos, HtmlEditor.etcKeyWords[i2].length(), etcKeyHhlset, true);
								startTxtPos += (HtmlEditor.etcKeyWords[i2].length());
								continue outerLoop;
							}
						}
					}else if(htmlStartIdx != -1 && startQuot == -1 && startDoubleQuot == -1 && all.charAt(startTxtPos) == '>'){
						// The ">" is included in the coloured span, which runs from the keyword's
						// start.
						startTxtPos++;
						document.setCharacterAttributes(htmlStartIdx, startTxtPos - htmlStartIdx, htmlKeyHhlset, true);
						htmlStartIdx = -1;
						continue;
					}
					startTxtPos++;
					continue;
				}
				// a line break inside an open quote is reported as an error
				if (all.charAt(startTxtPos) == '\n') {
					throw new Exception("");
				}
				startTxtPos++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception stops the scan at the line break, so an open quote is coloured red up
			// to that point, and text after it is not coloured.
			if (startQuot != -1) {
				document.setCharacterAttributes(startQuot, startTxtPos- startQuot, errorhighlightset, true);
			}else if (startDoubleQuot != -1) {
				document.setCharacterAttributes(startDoubleQuot, startTxtPos- startDoubleQuot, errorhighlightset, true);
			}
		}
		// Restores normal undo handling; the next real edit closes the group of styling edits.
		flagUndoableEditHappened = true;
		document.setCharacterAttributes(caretPosition-1, 1, blankhighlightset, true);
		countSetHTMLAttributes--;
		
	}

	
	
	/**
	 * Positions outside the string count as boundaries. Whitespace and any character that cannot
	 * start a Unicode identifier, such as punctuation or digits, also count.
	 */
	public static boolean isSeparator(String all,int n) {
		if (n < 0) {
			return true;
		}
		if (n >= all.length()) {
			return true;
		}
		char charAt = all.charAt(n);
		if (Character.isWhitespace(charAt)) {
			return true;
		}
		if (Character.isUnicodeIdentifierStart(charAt)) {
			return false;
		}
		return true;
	}

	/**
	 * Escapes the selection and selects the result again, because setSelectionStart keeps the end
	 * at the caret after the inserted text.
	 */
	public void do選択領域特殊文字列へ変換(){
        int selectionStart = this.getSelectionStart();
        String selectedText = this.getSelectedText();
        // "&" is replaced first; otherwise the "&" of the new "&lt;" and "&gt;" would be escaped
        // again.
        selectedText = selectedText.replaceAll("&", "&amp;");
        selectedText = selectedText.replaceAll("<", "&lt;");
        selectedText = selectedText.replaceAll(">", "&gt;");
		this.replaceSelection(selectedText);
		changeFlag = true;
		this.setSelectionStart(selectionStart);
	}
	
	/**
	 * Undoes the escaping of the selection, with the result selected in the same way.
	 */
	public void do選択領域特殊文字列を戻す変換(){
        int selectionStart = this.getSelectionStart();
        String selectedText = this.getSelectedText();
        selectedText = selectedText.replaceAll("&lt;", "<");
        selectedText = selectedText.replaceAll("&gt;", ">");
        // "&amp;" is replaced last, so "&amp;lt;" becomes the text "&lt;" and not "<".
        selectedText = selectedText.replaceAll("&amp;", "&");
		this.replaceSelection(selectedText);
		changeFlag = true;
		this.setSelectionStart(selectionStart);
	}
	
	/**
	 * Wraps the selection in the tag named by the clicked submenu item and selects the result; any
	 * other source object returns at once.
	 */
	public void do選択領域へタグ挿入(Object o){
		if (o != itemReplaceA
				&& o != itemReplaceB
				&& o != itemReplaceDIV
				&& o != itemReplaceLI
				&& o != itemReplaceP
				&& o != itemReplaceSPAN
				&& o != itemReplaceTD
				&& o != itemReplaceTH
				&& o != itemReplaceTR
				) {
			return;
		}
		JMenuItem item = (JMenuItem)o;
		int selectionStart = this.getSelectionStart();
		String selectedText = this.getSelectedText();
		String menuString = item.getText();
		int idx = menuString.indexOf(" ");
		if (idx == -1) {
			return;
		}
		String tagName = menuString.substring(0, idx);
		// Example: item "div タグ" around "x" gives `<div >x</div>`, with a space before ">".
		this.replaceSelection("<"+tagName+" >"+selectedText+"</"+tagName+">");
		changeFlag = true;
		this.setSelectionStart(selectionStart);
	}

	
}
