/*
 * Provides a tabbed text editor with a toolbar for preview, save, search and replace. Each open
 * file gets one TextEditComponent inside a JScrollPane tab. The editors are indexed by full path
 * in the static fileMap, so reopening a path reloads its existing tab instead of adding one. Files
 * arrive through the open dialog, drag and drop, or the static addEditTab. That method works
 * through the static self reference, so a panel must be constructed first. Toolbar buttons other
 * than help act on the selected tab.
 */
package belvibex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

class FileEditPanel extends JPanel 
	implements ActionListener,MouseListener,DropTargetListener,ChangeListener{
	static final long serialVersionUID=22L;
	/**
	 * Shared by every panel, so its directory and filter persist between opens; FileEditFrame also
	 * sets its starting directory.
	 */
	static JFileChooser openChooser=new JFileChooser();
	/**
	 * Maps each full path to its editor, so a path has at most one tab; it is null after the frame
	 * closes and is recreated by the constructor.
	 */
	static HashMap<String, TextEditComponent> fileMap;
	/**
	 * The most recently constructed panel; the static addEditTab and doダイアログを開く add tabs to it and
	 * use it as the dialog parent.
	 */
	static FileEditPanel self;
	
	JToolBar toolBar=new JToolBar();
	JButton btnShow=new JButton("Show");
	JButton btnSave=new JButton("保存");
	
	/**
	 * True while the search box holds text; gates the search buttons.
	 */
	boolean useFlagSearch;
	JComboEditBox cmbKeySearch=new JComboEditBox(){public void keyReleased(KeyEvent ke) {
		String teStr=textField.getText();
		// Recomputed on every key release, so clearing the box disables the buttons again.
		useFlagSearch=(teStr.length()>0);
		buttonSetEnable();
	}};
	/**
	 * Search buttons need search text, and replace buttons need both search and replacement text;
	 * for example, search 'a' with an empty replacement leaves only the search buttons enabled.
	 */
	void buttonSetEnable(){
		btnDownSearch.setEnabled(useFlagSearch);
		btnUpSearch.setEnabled(useFlagSearch);
		boolean useFlg = useFlagSearch&&useFlagReplace;
		btnDownReplace.setEnabled(useFlg);
		btnUpReplace.setEnabled(useFlg);
	}
	JButton btnDownSearch=new JButton("▽検");
	JButton btnUpSearch=new JButton("△検");
	
	boolean useFlagReplace;
	JComboEditBox cmbKeyReplace=new JComboEditBox(){public void keyReleased(KeyEvent ke) {
		String teStr=textField.getText();
		useFlagReplace=(teStr.length()>0);
		buttonSetEnable();
	}};
	JButton btnDownReplace=new JButton("▽置");
	JButton btnUpReplace=new JButton("△置");
	JButton btnHelp=new JButton("help");
	
	JTabbedPane tabbedPane;
	
	public static String browserPath="C:\\Program Files\\Internet Explorer\\iexplore.exe";
	
	// Tries a series of known browser locations until one of them starts
	public static void showBrowser(String urlStr){
		// Runtime.exec throws only when the process cannot be started, so a browser that starts
		// and then fails does not lead to the next candidate.
		Runtime rt=Runtime.getRuntime();
		String command[]={browserPath,urlStr};
		try{
			rt.exec(command);
		}catch(Exception ee){
			System.out.println("showBroser Error:"+browserPath);
			String firefoxPath="C:\\Program Files\\Mozilla Firefox\\firefox.exe";
			String command2[]={firefoxPath, urlStr};
			try{
				rt.exec(command2);
			}catch(Exception ff){
				System.out.println("showBroser Error:"+firefoxPath);
				String openPath="/usr/bin/open";
				String scommand[] = {openPath,"-a","Safari",urlStr};
				try{
					rt.exec(scommand);
				}catch(Exception fx){
					System.out.println("showBroser Error:"+"Safari");
					String linuxPath="/usr/bin/firefox";
					String linuxcom[]={linuxPath,urlStr};
					try{
						rt.exec(linuxcom);
					}catch(Exception cc){
						System.out.println("showBroser Error:"+linuxPath);
						String homePath=System.getProperty("user.home")+"/firefox/firefox";
						String linuxcom2[]={homePath,urlStr};
						try{
							rt.exec(linuxcom2);
						}catch(Exception bb){
							System.out.println("showBroser Error:"+homePath);
							String xdgOpenPath="/usr/bin/xdg-open";
							String linuxcom3[]={xdgOpenPath,urlStr};
							try{
								rt.exec(linuxcom3);
							}catch(Exception aa){
								System.out.println("showBroser Error:"+xdgOpenPath);
								String linuxcom4[]={"/opt/sfw/bin/firefox",urlStr};
								try{
									rt.exec(linuxcom4);
								}catch(Exception xx){
									System.out.println("showBroser Error:"+"/opt/sfw/bin/firefox");
									// Reached only when all seven commands have failed to start.
									JOptionPane.showMessageDialog(null, 
											"このボタンに対応できないシステム構成と思われます。\n"+
											"この操作を諦めて、手動でブラウザをお使いください。",
											"実行できません", JOptionPane.OK_OPTION);
								}
							}
						}
					}
				}
			}
		}
	}

	public FileEditPanel(){
		// Set first so the static helpers target this panel.
		self=this;
		if(fileMap==null){
			fileMap=new HashMap<String, TextEditComponent>();
		}
		this.setLayout(new BorderLayout());
		this.setPreferredSize(new Dimension(640, 480));
		this.add(toolBar,BorderLayout.NORTH);
			toolBar.add(btnShow);
			toolBar.add(btnSave);
			toolBar.add(cmbKeySearch);
			toolBar.add(btnDownSearch);
			toolBar.add(btnUpSearch);
			toolBar.add(cmbKeyReplace);
			toolBar.add(btnDownReplace);
			toolBar.add(btnUpReplace);
			toolBar.add(btnHelp);
			btnDownSearch.setEnabled(false);
			btnUpSearch.setEnabled(false);
			btnDownReplace.setEnabled(false);
			btnUpReplace.setEnabled(false);
		tabbedPane=new JTabbedPane(JTabbedPane.TOP);
		this.add(tabbedPane,BorderLayout.CENTER);
		
		
		btnShow.addActionListener(this);
		btnSave.addActionListener(this);
		btnDownSearch.addActionListener(this);
		btnDownReplace.addActionListener(this);
		btnUpSearch.addActionListener(this);
		btnUpReplace.addActionListener(this);
		btnHelp.addActionListener(this);
		
		tabbedPane.addMouseListener(this);
		
		tabbedPane.addChangeListener(this);
		
		// Files dropped onto the tab area arrive at drop; a failure here only loses drag and drop.
		try{
			new DropTarget(tabbedPane,this);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		TextEditComponent.initFileChooser(openChooser);
	}

	//ChangeListener
	public void stateChanged(ChangeEvent ce) {
		int selTab=tabbedPane.getSelectedIndex();
		// Index -1 means no tab is open, so there is no editor to update.
		if(selTab==-1){
			return;
		}
		JScrollPane ptp=(JScrollPane)tabbedPane.getComponentAt(selTab);
		JViewport vp=ptp.getViewport();
		TextEditComponent tec=(TextEditComponent)vp.getView();
		// Runs on every selection change, including the automatic selection of a newly added tab.
		tec.setundoKeymap();
	}

	
	public static void addEditTab(String fullPath,Charset charset){
		// A path already in fileMap reuses its editor: the text is cleared and the charset
		// replaced before reloading, so reopening with another charset rereads the same tab.
		TextEditComponent tec=fileMap.get(fullPath);
		if(tec==null){
			tec=new TextEditComponent();
			fileMap.put(fullPath, tec);
			// New tabs are titled with the bare file name and then selected, which fires
			// stateChanged.
			self.tabbedPane.add(new JScrollPane(tec),getFileName(fullPath));
			int tabNo=self.tabbedPane.getTabCount();
			self.tabbedPane.setSelectedIndex(tabNo-1);
		}else{
			tec.setText("");
			tec.charset=charset;
		}
		// Both branches load here; a null charset is passed on to loadFile unchanged.
		tec.loadFile(fullPath,charset);
	}

	static String getFileName(String fullPath) {
		// Splits on the platform separator only: on Windows, C:\dir\a.txt gives a.txt, while a
		// path without the separator is returned whole.
		int uend=fullPath.lastIndexOf(File.separator);
		if(uend==-1){
			return fullPath;
		}
		return fullPath.substring(uend+1);
	}
	
	public void actionPerformed(ActionEvent ae) {
		Object sourceObj=ae.getSource();
		// Help is checked before the tab lookup so that it works with no file open.
		if(sourceObj==btnHelp){
			showBrowser("http://editor-help.example/up/0/htmleditor/help01.htm");
			return;
		}
		
		int selectTabNo=tabbedPane.getSelectedIndex();
		if(selectTabNo==-1){
			return;
		}
		JScrollPane ptp=(JScrollPane)tabbedPane.getComponents()[selectTabNo];
		JViewport vp=ptp.getViewport();
		TextEditComponent tec=(TextEditComponent)vp.getView();
		
		// The texts are read from the combo box editors, so typed but unconfirmed text counts.
		String key=(String)cmbKeySearch.getEditor().getItem();
		String rep=(String)cmbKeyReplace.getEditor().getItem();
		if(sourceObj==btnShow){
			tec.showBrowser();
		}else if(sourceObj==btnSave){
			tec.saveFile();
		}else if(sourceObj==btnDownSearch){
			// An empty key skips the search but is still inserted at the top of the history.
			if(key.length()>0){
				tec.downSearch(key);
			}
			cmbKeySearch.insertItemAt(key, 0);
		}else if(sourceObj==btnDownReplace){
			// Replacing needs both texts; only the replacement text is added to the replace
			// history.
			if(key.length()>0&&rep.length()>0){
				tec.downReplace(key, rep);
			}
			cmbKeyReplace.insertItemAt(rep, 0);
		}else if(sourceObj==btnUpSearch){
			if(key.length()>0){
				tec.upSearch(key);
			}
			cmbKeySearch.insertItemAt(key, 0);
		}else if(sourceObj==btnUpReplace){
			if(key.length()>0&&rep.length()>0){
				tec.upReplace(key, rep);
			}
			cmbKeyReplace.insertItemAt(rep, 0);
		}
	}

	public void closeSelectTab(){
		int tabNo=tabbedPane.getSelectedIndex();
		if(tabNo==-1){
			return;
		}
		closeTab(tabNo);
	}
	/**
	 * Any answer from saveWithCheck other than cancel drops the tab and its fileMap entry; cancel
	 * keeps both and returns false.
	 */
	public boolean closeTab(int tabNo){
		JScrollPane ptp=(JScrollPane)tabbedPane.getComponentAt(tabNo);
		JViewport vp=ptp.getViewport();
		TextEditComponent tec=(TextEditComponent)vp.getView();
		int ret=tec.saveWithCheck();
		if(ret!=JOptionPane.CANCEL_OPTION){
			fileMap.remove(tec.fullPath);
			tabbedPane.remove(tabNo);
		}else{
			return false;
		}
		return true;
	}
	public boolean closeTabAll() {
		boolean res=true;
		int tabNum=tabbedPane.getTabCount();
		// Walks from the last index down, so removing a tab does not shift the indices still to
		// visit; a cancelled tab stays, the loop goes on, and the result becomes false.
		for(int tabNo=tabNum-1;tabNo>=0;tabNo--){
			if(!closeTab(tabNo)){
				res=false;
			}
		}
		return res;
	}

	public void selectKeyword(String key){
		int selectTabNo=tabbedPane.getSelectedIndex();
		JScrollPane ptp=(JScrollPane)tabbedPane.getComponentAt(selectTabNo);
		JViewport vp=ptp.getViewport();
		TextEditComponent tec=(TextEditComponent)vp.getView();
		tec.downSearch(key);
	}
	
	@Override
	public void mouseEntered(MouseEvent arg0) {}
	@Override
	public void mousePressed(MouseEvent me) {
		// Right button only; a fresh popup with open and close entries is built at the click point
		// on each press.
		if ((me.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0) {
			Point pp = me.getPoint();
			JPopupMenu popup = new JPopupMenu();
			JMenuItem closeMenu = new JMenuItem("閉じる");
			closeMenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae) {
					// Closes the selected tab, not necessarily the one under the pointer.
					closeSelectTab();
				}});
			JMenuItem openMenu = new JMenuItem("開く");
			openMenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae) {
					doダイアログを開く(null,null);
				}});
			popup.add(openMenu);
			popup.add(closeMenu);
			popup.show(tabbedPane, pp.x, pp.y);
		}
	}
	@Override
	public void mouseReleased(MouseEvent me) {
		if (SwingUtilities.isRightMouseButton(me)){
		}
	}
	@Override
	public void mouseClicked(MouseEvent arg0) {}
	@Override
	public void mouseExited(MouseEvent arg0) {}

	//DropTargetListener
	@Override
	public void dragEnter(DropTargetDragEvent arg0) {}
	@Override
	public void dragExit(DropTargetEvent arg0) {}
	@Override
	public void dragOver(DropTargetDragEvent arg0) {}
	@Override
	public void drop(DropTargetDropEvent dtde) {
		try{
			Transferable tr=dtde.getTransferable();
			// Only file lists are accepted, and each file opens with a null charset; any other
			// data is rejected.
			if(tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				java.util.List list = (java.util.List)tr.getTransferData(DataFlavor.javaFileListFlavor);
				for(int i=0;i<list.size();i++){
					java.io.File fl = (java.io.File)list.get(i);
					System.out.println("drop:"+fl.getAbsolutePath());
					FileEditPanel.addEditTab(fl.getAbsolutePath(),null);
				}
				dtde.dropComplete(true);
			}else{
				dtde.rejectDrop();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	@Override
	public void dropActionChanged(DropTargetDragEvent arg0) {}

	
	public static void doダイアログを開く(String fname,Charset charset) {
		// A file and charset are preselected only when both are given; the filter used is the one
		// registered under the charset's name.
		if(fname!=null && charset!=null ){
			openChooser.setSelectedFile(new File(fname));
			FileFilter fileFilter=TextEditComponent.fileFilterMap.get(charset.name());
			openChooser.setFileFilter(fileFilter);
		}
		if(openChooser.showOpenDialog(FileEditPanel.self)==JFileChooser.APPROVE_OPTION){
			// The charset name is the text between the first '(' and the first ')' of the chosen
			// filter's description, which is then looked up in charsetmap; for example, 'Text
			// (UTF-8)' gives 'UTF-8'. Without both brackets, the application default is used.
			String useDes=openChooser.getFileFilter().getDescription();
			int bb=useDes.indexOf("(");
			int ee=useDes.indexOf(")");
			Charset cset=TextEditComponent.appDefaultCharset;
			if(bb!=-1&&ee!=-1){
				String chsetName=useDes.substring(bb+1,ee);
				cset=TextEditComponent.charsetmap.get(chsetName);
			}
			String fullPath=openChooser.getSelectedFile().getAbsolutePath().trim();
			final String FILE_PREFIX="file:\\";
			int prefixIdx = fullPath.indexOf(FILE_PREFIX);
			if(prefixIdx!=-1){
				try {
					fullPath=fullPath.substring(prefixIdx+FILE_PREFIX.length());
					fullPath=fullPath.replace('\\', '/');
					fullPath="file:///"+fullPath;
					URI fileUri = new URI(fullPath);
					fullPath=fileUri.getPath();
					// A colon after a leading slash marks a drive path: the slash is dropped and
					// the separators are restored to backslashes.
					if(fullPath.indexOf(":")!=-1 && fullPath.charAt(0)=='/'){
						fullPath=fullPath.substring(1);
						fullPath = fullPath.replace('/', '\\');
					}
					System.out.println(fullPath);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					// A malformed URI ends the open without adding a tab.
					return;
				}
			}
			addEditTab(fullPath,cset);
		}
	}
	
}
