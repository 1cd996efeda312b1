/*
 * Provides a file browser with search: a directory tree, a result table and a toolbar for choosing
 * the search mode and keyword. The search button walks the nodes in the tree's lst and fills the
 * table with those matching by file-name regex, plain content text or content regex. A double
 * click on a tree file or a table row opens it in one shared FileEditFrame, which is created on
 * first use after HtmlEditor.init and gets a new tab for each later file. A middle or right button
 * release on the tree either uploads a file or creates and opens a file in the chosen folder.
 */
package belvibex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import server.JWebServer;

class SearchFilePanel extends JPanel implements MouseListener,ActionListener{
  static JWebServer server;
  static final long serialVersionUID = 12;
  SearchFileFrame startFrame;
  /**
   * Directory the tree shows: the working directory unless XmlParameter.currentRootPath is set;
   * also the folder for new files when a non-file tree node is chosen.
   */
  String currentRootPath;

  JToolBar toolBar=new JToolBar();
  /**
   * The selected index drives the search: 0 is a regex on the file name, 1 is plain text in the
   * content, 2 is a regex in the content.
   */
  JComboBox cmbOpSelect = new JComboBox(new String[]{"ファイル名検索","ファイル内容で検索","正規表現で内容検索"});
  JComboEditBox cmbKeySelect = new JComboEditBox();
  /**
   * Last chosen keyword, set by a search and also, on any mouse click on the tree or table, from
   * the keyword combo's selection.
   */
  String keyword;
  JButton btnFileSearch=new JButton("");
  JButton btnServer=new JButton("server");
  JButton btnHelp=new JButton("Help");

  TreeFileView jTree=new TreeFileView();
  /**
   * Created on the first open and reused for every later file as a new tab.
   */
  FileEditFrame fileEditFrame = null;
  /**
   * Column 0 holds the FileTreeNode itself and column 1 its full path; mouseClicked reads the node
   * back from column 0.
   */
  DefaultTableModel fileTableModel = new DefaultTableModel(new Object[][]{},new Object[]{"ファイル名","パス"});
  JTable jTable = new JTable(fileTableModel){
    // Cells are read-only, so a double click opens the file instead of starting a cell edit.
    public boolean isCellEditable(int row, int column){ return false; }
  };
  public SearchFilePanel(SearchFileFrame startFrame_){ // コンストラクタ
    this.startFrame = startFrame_;
    setLayout(new BorderLayout());
    setPreferredSize(new Dimension(400,300));
    add(toolBar,BorderLayout.NORTH);

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.add(new JScrollPane(jTree),"left");
    splitPane.add(new JScrollPane(jTable),"right");
    add(splitPane,BorderLayout.CENTER);
    splitPane.setDividerLocation(120);

//----- 検索ツールバー作成
    toolBar.add(btnServer);
    cmbOpSelect.setToolTipText("検索操作選択");
    toolBar.add(cmbOpSelect);
    cmbKeySelect.setToolTipText("検索キーワード入力と選択");
    cmbKeySelect.setPreferredSize(new Dimension(150,20));

    toolBar.add(cmbKeySelect);
    URL imgUrl = this.getClass().getResource("検索スタート.gif");
    ImageIcon icon = new ImageIcon(imgUrl);
    btnFileSearch.setIcon(icon);
    btnFileSearch.setToolTipText("検索スタートボタン");
    toolBar.add(btnFileSearch);
    toolBar.add(btnHelp);
    currentRootPath=System.getProperty("user.dir");
    if(XmlParameter.currentRootPath != null)currentRootPath = XmlParameter.currentRootPath;
    jTree.setRootDirectory(currentRootPath);
    jTree.addMouseListener(this);
    jTable.addMouseListener(this);
    btnFileSearch.addActionListener(this);
    btnServer.addActionListener(this);
    btnHelp.addActionListener(this);
  }

//============== MouseListener
  public void mouseEntered(MouseEvent e){} // マウス囲い
  public void mousePressed(MouseEvent e){
  }
  public void mouseReleased(MouseEvent e){
    // BUTTON1, BUTTON2 and BUTTON3 are 1, 2 and 3, so this mask passes 2 and 3 (3 & 2 = 2) and
    // rejects the left button (1 & 2 = 0).
    if((e.getButton() & MouseEvent.BUTTON2 )!=0){  // 中・右ボタンアップ
      if(e.getSource() instanceof TreeFileView){
        TreePath fullPath=jTree.getPathForLocation(e.getX(),e.getY());
        if(fullPath ==null) return;
        String path=null;
        FileTreeNode tmp = null;
        if (fullPath != null) {
          Object treeObject = fullPath.getLastPathComponent();
          // A file node is uploaded with no prompt; a folder node supplies its own path, and any
          // other DefaultMutableTreeNode stands for currentRootPath.
          if (treeObject instanceof FileTreeNode) {
            tmp = (FileTreeNode) treeObject;
            if (!tmp.directoryFlag){ // フォルダでないなら
              ftpUpload(tmp);
              return;
            }
            path = tmp.fullName;
          }else if (treeObject instanceof DefaultMutableTreeNode) {
            path = currentRootPath;
          }else{
            return;
          }
        }
        String fName = JOptionPane.showInputDialog(this,
             "開くファイル名の入力（存在しない場合は新規作成）","");
        if(fName == null || fName.equals("")) return;
        // A bare name is placed in the chosen folder, so notes.txt becomes <folder>/notes.txt; a
        // name containing the separator is used as given.
        if( fName.indexOf(File.separator) == -1 ) fName = path+File.separator+fName;
        File file = new File(fName);
        boolean newFileFlag = false;
        if(!file.exists()){
          try{
            file.createNewFile();
            newFileFlag=true;
            // Only a file created directly in the clicked folder gets a tree node, inserted first
            // and followed by a reload of that folder; files created elsewhere are not added to
            // the tree here.
            if( new File(path).equals(file.getParentFile()) ){  // 選んだフォルダの中なら
              DefaultMutableTreeNode folder = (DefaultMutableTreeNode)fullPath.getLastPathComponent();
              folder.insert(new FileTreeNode(file),0);
              ((DefaultTreeModel)jTree.getModel()).reload(folder);
            }
          }catch(Exception ee){
            ee.printStackTrace();
            JOptionPane.showMessageDialog(this, "ファイル作成に失敗しました。",ee.toString(), JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
        FileTreeNode fileNode = new FileTreeNode(file);
        // The first open initializes editor parameters and creates the shared frame; later opens
        // add a tab keyed by the full path.
        if(fileEditFrame == null){
          // パラメータのイニシアライズ
          HtmlEditor.init(true);
          fileEditFrame = new FileEditFrame(startFrame, fileNode);
          fileEditFrame.setTitle(HtmlEditor.version);
        }else{
          fileEditFrame.addEditTab(fileNode.fullName, null);
        }
        if(newFileFlag){
          // The configured default charset is set on the FileEditPanel.fileMap entry that the open
          // above registered under the same full path, so this step must come after the open.
          FileEditPanel.fileMap.get(fileNode.fullName).charset = Charset.forName(XmlParameter.defaultCharset);
        }
      }
    }
  }
  public void mouseClicked(MouseEvent e){ // マウスボタンを押してすぐ離したとき
    // The keyword is refreshed from the combo's selection on every click, before the double-click
    // test.
    int idx = cmbKeySelect.getSelectedIndex();
     if(idx != -1) keyword = (String)cmbKeySelect.getItemAt(idx);
    if(e.getClickCount() == 2){ // ダブルクリック
      Object source=e.getSource();
      if(source instanceof TreeFileView){ //ファイル表示ツリー
        TreePath fullPath=jTree.getPathForLocation(e.getX(),e.getY());
        if(fullPath !=null){
          Object treeObject = fullPath.getLastPathComponent();
          FileTreeNode tmp = null;
          // FileTreeNode以外ならルートディレクトリを再設定する。
          if(treeObject instanceof FileTreeNode){
            tmp = (FileTreeNode)treeObject;
            String fName=tmp.name;
            if(!tmp.directoryFlag){
              // Only these text-like extensions open on double click; other files are ignored, and
              // folders are left to the tree's own double-click handling.
              if(fName.endsWith(".html") || fName.endsWith(".htm") || fName.endsWith(".xml") ||
                 fName.endsWith(".js") || fName.endsWith(".css") ||
                 fName.endsWith(".h") || fName.endsWith(".hpp") || fName.endsWith(".c") || fName.endsWith(".cpp") ||
                 fName.endsWith(".txt") || fName.endsWith(".java") ||  fName.endsWith(".jsp")
                  || fName.endsWith(".bat") || fName.endsWith(".cmd") || fName.endsWith(".ps1")
                  || fName.endsWith(".sh") || fName.endsWith(".hta") || fName.endsWith(".vbs") || fName.endsWith(".py")
                  || fName.endsWith(".pl") || fName.endsWith(".php") || fName.endsWith(".cgi")){
                if(fileEditFrame == null){
                  HtmlEditor.init(true);      // パラメータのイニシアライズ;
                  fileEditFrame = new FileEditFrame(startFrame, tmp);
                }else{
                  fileEditFrame.addEditTab(tmp.fullName, null);
                }
              }
            }
          }else{
            // A double click on a node that is not a FileTreeNode reloads the tree from
            // currentRootPath.
            jTree.setRootDirectory(currentRootPath);
          }
        }
      }else if(source instanceof JTable){ //ファイル表示テーブル
        int row = jTable.rowAtPoint(e.getPoint());
        // Column 0 stores the FileTreeNode added by the search, so the cast recovers the node.
        FileTreeNode tmp = (FileTreeNode)jTable.getValueAt(row,0);
        if(fileEditFrame == null) {
          HtmlEditor.init(true);      // パラメータのイニシアライズ;
          fileEditFrame = new FileEditFrame(startFrame, tmp); // ドキュメントのロード
        }else{
          fileEditFrame.addEditTab(tmp.fullName, null);
        }
      }
      // After a plain content search (mode 1) with a non-empty keyword, the opened editor's search
      // box gets the keyword and both search buttons are enabled, so hits can be stepped through
      // at once.
      if(keyword == null || keyword.equals("") || fileEditFrame == null) return;
      if(cmbOpSelect.getSelectedIndex() != 1) return ;
      fileEditFrame.fileEditPanel.cmbKeySearch.insertItemAt(keyword,0);
      fileEditFrame.fileEditPanel.selectKeyword(keyword);
      fileEditFrame.fileEditPanel.useFlagSearch = true;
      fileEditFrame.fileEditPanel.btnDownSearch.setEnabled(true);
      fileEditFrame.fileEditPanel.btnUpSearch.setEnabled(true);
    }
  }
  public void mouseExited(MouseEvent e){}

  public void actionPerformed(ActionEvent e){ // ボタン処理
    Object source=e.getSource();
    // The server frame is created only while JWebServer.frame is null, so repeated presses do not
    // open a second one.
    if(source == btnServer){
      if(JWebServer.frame == null){
        JWebServer.newServerFrame();
      }
      return;
    }
    if(source == btnHelp){
      FileEditPanel.showBrowser("http://help.example/up/0/htmleditor/help00.htm");
      return;
    }
    // The typed text is pushed to the front of the history, but keyword below comes from the
    // combo's selected index, and the search stops when nothing is selected.
    String key = (String)cmbKeySelect.getEditor().getItem();
    cmbKeySelect.insertItemAt(key, 0);  // 検索キーワードの追加
    // Rows are removed from last to first so each index stays valid as the table shrinks.
    for(int i=fileTableModel.getRowCount()-1;i>=0;i--) fileTableModel.removeRow(i);
    int cmbOpIdx = cmbOpSelect.getSelectedIndex();
    int keyIdx = cmbKeySelect.getSelectedIndex();
    if(keyIdx == -1) return;
    keyword = (String)cmbKeySelect.getItemAt(keyIdx);
    // Mode 1 matches literally with indexOf, so no pattern is compiled; in modes 0 and 2 an
    // invalid regex throws PatternSyntaxException here, before the button is disabled.
    Pattern ptn = (cmbOpIdx == 1) ? null : Pattern.compile(keyword);  // 内容で検索は正規表現を使わない

    btnFileSearch.setEnabled(false);
    // Walks the nodes collected in jTree.lst; each match adds one row, in list order.
    for(Iterator ite=jTree.lst.iterator();ite.hasNext();){
      FileTreeNode node=(FileTreeNode)ite.next();
      byte body[] = null;
      // Content modes read the whole file into memory and skip directories; a file over
      // Integer.MAX_VALUE bytes, a short read or any IOException shows an error dialog, re-enables
      // the button and ends the whole search.
      if(cmbOpIdx == 1 || cmbOpIdx == 2){ // 内容で検索
        File file = new File(node.fullName);
        System.out.println(node.fullName);
        if(file.isDirectory()) continue;
        long len = file.length();
        String fName = node.fullName;  // ファイル名を得る
        try{
          if(len > Integer.MAX_VALUE) throw new IOException(fName+"ファイルが大きすぎて編集はできません");
          InputStream un = new FileInputStream(file);
          body = new byte[(int)len];
          int sz = un.read(body);
          if(sz != len){
            un.close();
            throw new IOException(fName+"ファイル読み込み失敗");
          }
          sz = un.read(body);
          un.close();
        }catch(IOException io){
          JOptionPane.showMessageDialog(this, "ファイル読み取りに失敗しました。",io.toString(), JOptionPane.ERROR_MESSAGE);
          btnFileSearch.setEnabled(true);
          return;
        }
      }
      Object m[] = {node,node.fullName};
      // An empty keyword lists every node that got this far, so content modes leave out only
      // directories.
      if(keyword.equals("")){
        fileTableModel.addRow(m);
        continue;
      }
      if(cmbOpIdx == 0){  // ファイル名の正規表現検索
        // Mode 0 tests only the node's name, and find accepts a match anywhere in it, so the
        // keyword java matches both Main.java and javadoc.txt.
        Matcher mher = ptn.matcher(node.name);
        if(mher.find()) fileTableModel.addRow(m);
      }else if(cmbOpIdx == 1){  // 内容で検索
        // File bytes are decoded with the platform default charset before matching.
        String str = new String(body);
        int idx = str.indexOf(keyword);
        if(idx != -1) fileTableModel.addRow(m);
      }else if(cmbOpIdx == 2){  // 内容で正規表現検索
        String cont = new String(body);
        Matcher mher = ptn.matcher(cont);
        if(mher.find()) fileTableModel.addRow(m);
      }
    }
    System.out.println("以上で検索終了--------------------");
    btnFileSearch.setEnabled(true);
  }

  public void ftpUpload(FileTreeNode child){
    System.out.println("FTPアップロード:"+child.fullName);
    new FtpClient(null,child.fullName,currentRootPath);
  }
}
