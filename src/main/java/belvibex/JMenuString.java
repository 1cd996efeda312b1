/*
 * Turns comma-separated menu definition lines into menu items, and builds from them a context
 * popup for one key code and the text before the caret. readMenuString_s splits a definition into
 * lines and passes each line to readMenuString, which fills in one item's text, nesting level,
 * match strings and key code. getPopupMenu registers the caller's listener on the items, keeps the
 * items whose key code and match rules fit, and nests them under header menus by level. TestFrame
 * joins these together: Ctrl plus a key in a text pane opens the popup, and choosing an item
 * inserts its text at the caret.
 */
package belvibex;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;

/* メニュー文字列を処理する JMenuItem
 * テキストファイルにて、現在のペインの位置に「文字列」が最後に出現する場合、メニュー項目を有効にする。
 * 「文字列」のマッチが無い場合、全場所にマッチ
 *   メニュー文字列
 *   ・メニュー名,マッチ文字列,マッチ文字列,ｱｽｷｰｺｰﾄﾞ
 */
public class JMenuString extends JMenuItem {
  static final long serialVersionUID = 100009;
  String item;   // メニュー項目
  /**
   * Count of leading tab characters on the definition line; in getPopupMenu a kept item becomes a
   * submenu header when the next item placed has a higher level.
   */
  int level;
  /**
   * Second field of the line. When it is not empty, the item is kept only if this string occurs in
   * the text before the caret, and not before the last occurrence of matchScope when that occurs.
   */
  String match = "";      // match文字列(無指定は空白)
  /**
   * Third field of the line. Its last occurrence in the text bounds where match may appear, and
   * when match is empty the item is dropped once this string is present.
   */
  String matchScope = ""; // matchScope文字列(無指定は空白)
  /**
   * Fourth field of the line; getPopupMenu keeps the item only for this key code, or for any key
   * when it is 0.
   */
  int asciiKeyCode;    // 表示を許すキーコード(0は無関係)

  // 文字列を分析して、メニュー項目とする
  // 文字列が null の場合、null を返す
  public static JMenuString readMenuString(String menuString){
    if( menuString == null ) return null;
    // Fields are separated by commas; for example the line a\\,b,c (two backslash characters
    // before the comma) splits into a\\ / b / c, and the loop below turns that into a,b / c.
    String[] menu = menuString.split(",");
    if( menu.length == 0 ) System.out.println("メニュー文字列に矛盾があります。");

    for(int i=0;i<menu.length;i++){
      // 次の文字列に改行マークの \, があれば２つ合わせる
      if(menu[i].endsWith("\\\\")){
        while(menu[i].endsWith("\\\\")){ // \,が続くなら
          menu[i] = menu[i].substring(0,menu[i].length()-2) + "," + menu[i+1]; // \,を消して連結
          // The merged element is removed by rebuilding the array, so menu shrinks by one and the
          // while test runs again on the joined text for chains of escaped commas.
          List<String> list = new ArrayList<String>(Arrays.asList(menu));
          list.remove(i+1);
          menu = list.toArray(new String[list.size()]);
        }
      }
    }
    JMenuString mi = new JMenuString();
    // Counts leading tabs: for a line of two tabs then text, cnt is 3 after the first non-tab is
    // read, so level becomes 2; readMenuString_s drops lines that trim to empty, so a tab-only
    // line never reaches here from it.
    int cnt=0;
    while( menu[0].charAt(cnt++) == '\t' );
    mi.level = cnt-1;
    // A line with fewer than four fields, or a non-numeric fourth field, throws here; the fields
    // assigned before that keep their values, the rest stay "" or 0, and the item is still
    // returned.
    try{
      // Trimming removes the indent tabs; the regex turns each two-backslash-plus-n sequence into
      // a real newline, which is how the default html entry inserts two lines.
      mi.item = menu[0].trim().replaceAll("\\\\\\\\n", "\n");
      mi.match = menu[1];
      mi.matchScope = menu[2];
      mi.asciiKeyCode = Integer.parseInt(menu[3].trim());
    }catch(Exception e){
      System.err.println("----- Error JMenuString data :"+mi.item);
    }
    mi.setText(mi.item);
    return mi;
  }

  /**
   * Parses a whole definition, one item per line, keeping file order, which the level-based
   * nesting in getPopupMenu depends on; lines starting with // and lines that are blank after
   * trimming are skipped.
   */
  public static ArrayList<JMenuString> readMenuString_s(String menuString_s){
    ArrayList<JMenuString> menuList = new ArrayList<JMenuString>();
    String[] menuStrings = menuString_s.split("\n");
    for(int i=0;i<menuStrings.length;i++){
      if(!menuStrings[i].startsWith("//") && !menuStrings[i].trim().equals(""))
        menuList.add(JMenuString.readMenuString(menuStrings[i]));
    }
    return menuList;
  }
  // ポップアップメニューの取得とアクションリスナーの登録をする
  public static JPopupMenu getPopupMenu(ArrayList<JMenuString> menuStringList, String text,
                                        int keyCode, ActionListener listener){
    if(menuStringList == null) return null;
    // Keys outside 32..90 (KeyEvent.VK_SPACE..KeyEvent.VK_Z) never produce a popup.
    if(keyCode < KeyEvent.VK_SPACE || keyCode > KeyEvent.VK_Z) return null;  // 32 ≧　アスキーコード　≧ 90
    // Holds the last item that passed the filters but is not yet placed; only the level of the
    // next kept item shows whether it becomes a submenu header or a plain entry.
    JMenuString selectMenu = null;
    // メニュー項目の処理 ActionListenerの設定
    for(JMenuString item : menuStringList){
      // Stops at the first item whose first listener is already the given one, leaving that item
      // and all after it untouched; each item before it has its listeners replaced, so a choice
      // fires only this listener.
      ActionListener[] als = item.getActionListeners();  // すでにActionListenerが設定されているなら、ループを抜ける
      if(als.length > 0 && als[0] == listener) break;
      for(int i=0;i<als.length;i++)
        item.removeActionListener(als[i]);
      item.addActionListener(listener);
    }
    //--- メニュー項目からポップアップメニューを作成 ---
    JPopupMenu popup = new JPopupMenu();
    // Each entry is an open header JMenu; the stack size equals the depth at which the next item
    // is placed, so a level-2 item goes into the top menu of a stack of size 2.
    Stack<JMenu> stack = new Stack<JMenu>();  // メニューをネスト表示するためのスタック

    for(JMenuString item : menuStringList){
      // Unwinds headers deeper than the current item. The pending item is placed first if it
      // belongs at the stack's depth. Each popped header is then added to its parent, or to the
      // popup when it was the outermost, and headers that received nothing are dropped.
      for(;!stack.isEmpty() && stack.size( ) > item.level;){
        if(selectMenu != null && selectMenu.level == stack.size( )){
          JMenu topMenu = stack.peek();
          topMenu.add(selectMenu);
          selectMenu = null;
        }
        JMenu menu = stack.pop();
        // A JMenu reports no sub-elements until something has been added to it, so this tests
        // whether the header holds at least one entry.
        if( menu.getSubElements().length  > 0){ // メニュー項目があるときのみ追加
          if(stack.size() == 0){  // スタックが空なら、ポップアップメニューに登録
            popup.add(menu);
            break;
          }
          JMenu topMenu = stack.peek();
          topMenu.add(menu);
        }
        if(stack.size( ) <= item.level)
          break;
      }
      if( selectMenu != null){
        // A pending item followed by a deeper item becomes a header: a new JMenu with the same
        // text is pushed, so the header has no listener and inserts nothing.
        if(selectMenu.level < item.level){
          JMenu ms= new JMenu(selectMenu.item);
          stack.push(ms);
        }else{
          if(!stack.isEmpty()){
            JMenu topMenu = stack.peek();
            topMenu.add(selectMenu);
          }else{
            popup.add(selectMenu);
          }
        }
        selectMenu = null;
      }
      // アスキーコード、マッチングによるメニュー項目の選択
      if( item.asciiKeyCode != 0 && item.asciiKeyCode != keyCode ){    // キーコードが設定されていて、キーコードが異なる
        continue;
      }
      int matchScopeIdx = -1;
      // For the default line <html >...,,<html,44 the match is empty and the scope is <html, so
      // once <html appears anywhere before the caret the item is skipped and cannot be inserted
      // twice.
      if( !item.matchScope.equals("") ){ // マッチスコープ指定　matchScopeの文字がカーソルより前にあるか調べる
        matchScopeIdx = text.lastIndexOf(item.matchScope);
        if( matchScopeIdx != -1 && item.match.equals("")) continue; // マッチ指定が無く、スコープの文字が既にある
      }
      // For <title></title>,<head,</head>,44 with text <html><head>: <head is found and </head> is
      // not, so the item is kept; after <head></head> the scope's last index (6) lies after the
      // match (0) and the item is skipped.
      if( !item.match.equals("")){       // マッチング指定　 matchの文字が  matchScopeより後、またはmatchScopeが無ければカーソルより前にあれば有効
        int idx = text.lastIndexOf(item.match);
        if( idx == -1 ) continue;    // マッチング指定があるが、テキストに見つからない
        if( matchScopeIdx != -1 && idx < matchScopeIdx ) continue;
      }
      selectMenu = item;
    }
    // Closes headers still open after the last item, placing the pending item where its level
    // fits, the same way as the unwinding at the top of the loop.
    if(!stack.empty()){
      for(;;){
        if(selectMenu != null && selectMenu.level == stack.size( )){
          JMenu topMenu = stack.peek();
          topMenu.add(selectMenu);
          selectMenu = null;
        }
        JMenu menu = stack.pop();
        if( menu.getSubElements().length  > 0){ // メニュー項目があるときのみ追加
          if(stack.size() == 0){  // スタックが空なら、ポップアップメニューに登録
            popup.add(menu);
            break;
          }
          JMenu topMenu = stack.peek();
          topMenu.add(menu);
        }
        if(stack.size( ) == 0)
          break;
      }
    }
    // A pending item still unplaced, such as the last kept item when the stack was already empty,
    // goes straight into the popup.
    if( selectMenu != null){
      popup.add(selectMenu);
    }
    // Null instead of an empty popup lets the caller skip showing anything.
    if( popup.getSubElements().length  == 0) return null;
    return popup;
  }

  /**
   * Demo window: Ctrl-key presses in a text pane build a popup from the text up to the caret, and
   * chosen items are inserted there.
   */
  static class TestFrame extends JFrame implements ActionListener,KeyListener{
    JTextPane text=new JTextPane(){  // 横スクロールしないようにする。文字折り返し
      // True makes the pane follow the viewport width and wrap; this holds only while the UI's
      // preferred width is less than the viewport width, otherwise the pane keeps its preferred
      // width and scrolls sideways.
      public boolean getScrollableTracksViewportWidth(){
        Container p = getParent();
        if(p instanceof JViewport){
          JViewport port = (JViewport)p;
          int det = port.getWidth();
          Dimension d = getUI().getPreferredSize(this);
          if(d.width < det) return true;
        }
        return false;
      }
    };
    JScrollPane scroll=new JScrollPane(text);
    ArrayList<JMenuString> menuStringList;

    /**
     * Receives choices from popups built with this frame as listener and inserts the chosen item's
     * text at the selection start; any failure is ignored.
     */
    public void actionPerformed(ActionEvent e){
      Object source=e.getSource();
      try{
        if(source instanceof JMenuString){
          JMenuString menu = (JMenuString)source;
          int start_pos=text.getSelectionStart();
          text.getDocument().insertString(start_pos, menu.item, null);
        }
      }catch(Exception ee){}
    }
    /**
     * Only Ctrl-key presses build a popup; the key code then meets getPopupMenu's range and key
     * filters, and the text from document start to caret is what the match rules search.
     */
    public void keyPressed(KeyEvent e){
      int keyCode = e.getKeyCode();
      if(!e.isControlDown()) return;
      int idx = text.getSelectionStart();
      try{
        //----- キャレット位置に関連するコンテキストメニュー作成
        Rectangle rec = text.modelToView(idx);   //  テキストの文字数位置 idx のラインの位置を得る
        String body = text.getDocument().getText(0, idx);  // 模擬処理　カーソル位置までのテキストを得る
        JPopupMenu popup = JMenuString.getPopupMenu(menuStringList, body, keyCode, this); // 作成
        // The popup is placed at the caret rectangle's x and y, with this frame as the invoker.
        if(popup != null) popup.show(this, rec.x, rec.y);
      }catch(Exception ee){}
    }
    public void keyReleased(KeyEvent e){}
    public void keyTyped(KeyEvent e){}

    TestFrame(){
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      add(scroll);
      scroll.setPreferredSize(new Dimension(600,400));
      pack();
      setVisible(true);

      // デフォルトはHtmleditor, TextEditorにて共通
      String menuHtml =
          "<html >\\\\n</html>,,<html,44,重複使用なし\n" +
          "<head></head>,,<head,44,重複使用なし\n" +
          "<body></body>,,<body,44,重複使用なし\n" +
          "<title></title>,<head,</head>,44\n" +
          "<h1></h1>,<body,</body>,44\n" +
          "<p></p>,<body,</body>,44\n" +
          "インライン要素,<body,</body>,0\n" +
          "\t<br>,<body,</body>,44,\n" +
          "\t<img src=\"\">,<body,</body>,44\n" +
          "\t<span></span>,<body,</body>,44\n" +
          "\t<a href=\"\"></a>,<body,</body>,44\n" +
          "\twidth=,<img,>,32\n" +
          "height=,<img,>,32\n" +
          "特殊文字,<body,</body>,32\n" +
          "\t&nbsp;,<body,</body>,32\n" +
          "\tタグ記号,<body,</body>,32\n" +
          "\t\t&lt;,<body,</body>,32\n" +
          "\t\t&gt;,<body,</body>,32\n" +
          "\t&amp;,<body,</body>,32\n";
      try{
        // A readable HtmlEditorMenu.txt_ in the working directory replaces the default entirely,
        // decoded with the platform default charset; any failure leaves the default in place.
        File file = new java.io.File("HtmlEditorMenu.txt_");
        FileInputStream un = new FileInputStream(file);
        byte[] body = new byte[(int)file.length()];
        try{
          un.read(body);
        }finally{
          un.close();
        }
        menuHtml = new String(body);
      }catch(Exception ee){}
      // Parsed once, so every key press reuses the same item objects, which is why getPopupMenu
      // checks for listeners already set.
      menuStringList = readMenuString_s(menuHtml);
      text.addKeyListener(this);
    }
  }

}
