/*
 * Holds shared settings for the editor and builds its insertion menu. main applies an optional
 * font size, calls init, checks a fixed expiry cutoff and then opens a FileEditFrame titled with
 * version. init joins a prefix block (DOCTYPE entries or one bare html entry) with the common menu
 * block, which is either built in or read from HtmlEditorMenu.txt. It then passes that same text
 * to JMenuString.readMenuString_s and to setAttrKeyWords. The static colors, keyword arrays and
 * menu list are shared state, and the arrays and list stay null until init runs.
 */
package belvibex;

/**
 * Title: HTMLの編集<br>
 * Description: 簡単なHTML部品をメニューから選択して記入する<br>
 */

public class HtmlEditor {

	/**
	 * Used by main as the frame title.
	 */
	public static String version = "HtmlEditor ver 2.2";
	/**
	 * White background and black text; the select_ pair below gives white text on dark green.
	 */
	public static java.awt.Color bgColor = new java.awt.Color(255,255,255);
	public static java.awt.Color fgColor = new java.awt.Color(0,0,0);
	public static java.awt.Color select_bgColor = new java.awt.Color(0,100,0);
	public static java.awt.Color select_fgColor = java.awt.Color.white;

	public static java.awt.Color html_bgColor = new java.awt.Color(240,240,220);
	public static java.awt.Color html_fgColor = new java.awt.Color(0,50,0);
	/**
	 * Leading tag tokens such as "<img" or "<br" taken from menu lines that start with '<', plus
	 * four fixed entries, sorted longest first; null until init runs and rebuilt on every init
	 * call.
	 */
	public static String [] htmKeyWords;

	public static java.awt.Color etckey_bgColor = new java.awt.Color(255,255,255);
	public static java.awt.Color etckey_fgColor = new java.awt.Color(0,0,255);
	/**
	 * Leading tokens of menu lines whose first char is below 256 and not '<', such as "width",
	 * "cursive" or "&nbsp", plus "border" and "margin", sorted longest first; null until init
	 * runs.
	 */
	public static String [] etcKeyWords;

	public static java.awt.Color highlight_SelectColor = new java.awt.Color(200,200,100);
	public static java.awt.Color highlight_replaceColor = new java.awt.Color(255,180,255);
	public static boolean m_属性変更flag = true;
	/**
	 * Result of JMenuString.readMenuString_s on the combined menu text; replaced by each init
	 * call.
	 */
	static java.util.ArrayList<JMenuString> menuStringList;

	public static void main( String[] args ) {
		// An optional first argument sets TextEditComponent.staticFontSize. A non-numeric value
		// such as "abc" throws NumberFormatException, which is swallowed, so the default size
		// stays.
		if ( args.length >= 1 ) {
			try {
				TextEditComponent.staticFontSize = Integer.parseInt( args[0] );
			}
			catch ( Exception e ) {
			}
		}
		// false picks the bare <html> entry rather than the DOCTYPE entries as the menu prefix;
		// running it here fills the menu list and keyword arrays before the frame is created.
		init( false );
		java.util.Calendar date = java.util.Calendar.getInstance();
		java.util.Calendar okstartdate = java.util.Calendar.getInstance();
		// Calendar months are zero-based, so 3 is the fourth month; hour, minute and second keep
		// the current time from getInstance.
		okstartdate.set( 2025, 3, 31 );
		// Expiry does not stop startup: after the pause, the dialog and the browser attempt, the
		// frame below is still created.
		if ( date.after( okstartdate ) ) {  //期限切れの場合、指定WEBサイトを表示する
			try {
				// Blocks the calling thread for five seconds before the dialog; an interrupt only
				// ends the pause early.
				Thread.sleep( 5000 );
			}
			catch ( Exception e ) {
			}
			javax.swing.JOptionPane.showMessageDialog( null, "期限切れです。再び、\n"
			                                           + "http://download-site.example/up/htmleditor.htm" + "\n"
			                                           + "からダウンロードしてください。\n"
			                                           + "（これを閉じると、このWebページの表示試行が実行されます）"
			                                           , "HtmlEditorの使用期限が切れました。", javax.swing.JOptionPane.ERROR_MESSAGE
			                                         );
			// Reached only after the user closes the dialog, because showMessageDialog is modal
			// and blocks until then.
			FileEditPanel.showBrowser( "http://download-site.example/up/htmleditor.htm" );
		}
		FileEditFrame fileeditframe = new FileEditFrame();
		fileeditframe.setTitle( version );
	}

	/**
	 * htmlFlag true places the DOCTYPE entries and the lang-bearing html entries before the common
	 * block; false places the single bare <html> entry there. It can be called again to rebuild
	 * the menu and keywords.
	 */
	public static void init( boolean htmlFlag ) {
		String menustr = "";
		try {
			// First source: HtmlEditorMenu.txt beside this class on the classpath, decoded as
			// Shift_JIS one char at a time. If the resource is absent, getResource returns null,
			// and the NullPointerException is swallowed, so the current text stays.
			java.net.URL urlsrc = HtmlEditor.class.getResource( "HtmlEditorMenu.txt" );
			java.io.InputStream is = urlsrc.openStream();
			java.io.InputStreamReader isr = new java.io.InputStreamReader( is, "Shift_JIS" );
			StringBuffer sb = new StringBuffer();
			int c = isr.read();
			while ( c != -1 ) {
				sb.append( ( char )c );
				c = isr.read();
			}
			isr.close();
			// Overwrites the static field itself, so a later init call starts from this text
			// rather than the built-in block.
			htmlMenuStrCommon = sb.toString();
		}
		catch ( Exception e ) {
		}
		try {
			// Second source: HtmlEditorMenu.txt relative to the working directory, which wins over
			// the classpath copy when both exist. Its bytes are decoded with the platform default
			// charset, not Shift_JIS.
			java.io.File f = new java.io.File( "HtmlEditorMenu.txt" );
			java.io.FileInputStream in = new java.io.FileInputStream( f );
			int length = ( int )f.length();
			byte[] readData = new byte[length];
			try {
				in.read( readData );
			}
			finally {
				// Closed in finally so the stream is released even when read throws.
				in.close();
			}
			htmlMenuStrCommon = new String( readData );
		}
		catch ( Exception e ) {
		}

		// HTMの時メニューに条件追加
		if ( htmlFlag ) {
			menustr += htmlMenuStrDoctype;
		}
		else {
			menustr += htmlMenuStrHtmlTag;
		}
		// The prefix goes before the common block, so its entries come first in the combined text.
		menustr += htmlMenuStrCommon;
		// Both steps receive the same combined text, so the keyword arrays match the menu just
		// built.
		menuStringList = JMenuString.readMenuString_s( menustr );
		setAttrKeyWords( menustr );
	}

	/**
	 * Keeps each line's leading token, cut at its first whitespace, '|', '>', '=', ':', ';', '.',
	 * '(' or ','. Tokens starting with '<' go to htmKeyWords. Other tokens whose first char is
	 * below 256 go to etcKeyWords, and the rest, such as the Japanese group headings, are dropped.
	 * Repeats such as "<li" or "width" are kept.
	 */
	static void setAttrKeyWords( String menustr ) {
		String [] onelines = menustr.split( "\n" );
		java.util.ArrayList<String> strlist = new java.util.ArrayList<String>();
		java.util.ArrayList<String> tempstrlist = new java.util.ArrayList<String>();
		for ( int i = 0; i < onelines.length; i++ ) {
			// Trimming removes the leading tab of indented menu lines, so a tab-indented "<br>"
			// line yields "<br" just like an unindented one.
			onelines[i] = onelines[i].trim();
			// Inside the brackets '|' is a literal character, not alternation, so it is also a cut
			// point.
			String aa = "[\\s|>|=|:|;|\\.|\\(|,]";
			java.util.regex.Pattern pat1 = java.util.regex.Pattern.compile( aa );
			java.util.regex.Matcher mat1 = pat1.matcher( onelines[i] );
			// A line with no cut character, such as an empty line, is skipped entirely.
			if ( mat1.find() ) {
				int tempno = mat1.start();
				// For "<img src=\"\">,<body,</body>,44" the first match is the space at index 4,
				// leaving "<img"; for "cursive;,font-family:,;,32" it is the ';' at index 7,
				// leaving "cursive".
				onelines[i] = onelines[i].substring( 0, tempno );
				char c = onelines[i].charAt( 0 );
				if ( c == '<' ) { //HTML TAG
					strlist.add( onelines[i] );
				}
				else if ( c < 256 ) { //半角文字
					tempstrlist.add( onelines[i] );
				}
			}
		}
		// Fixed extras: three heading tags the menu lacks and the closing-tag prefix "</", which
		// no menu line starts with.
		strlist.add( "<h3" );
		strlist.add( "<h4" );
		strlist.add( "<h5" );
		strlist.add( "</" );
		htmKeyWords = strlist.toArray( new String[0] );
		// Longest first, so "<body" and "<br" come before "<b".
		sort( htmKeyWords );


		// The menu lines only yield hyphenated forms such as "border-style" and "margin-bottom"
		// ("<table border" yields "<table"), so the bare words are added here.
		tempstrlist.add( "border" );
		tempstrlist.add( "margin" );

		etcKeyWords = tempstrlist.toArray( new String[0] );
		sort( etcKeyWords );
	}
	// 文字列の長い順に並べる挿入ソート
	static void sort( String [] strar ) {
		for ( int i = 1; i < strar.length; i++ ) {
			String temp = strar[i];
			int kk = i - 1;
			// Strict < keeps equal-length strings in their original order. strar[kk--] reads
			// before decrementing, so each step shifts one element right. Example
			// {"<br","<body","</"}: i=1 puts "<body" at 0, i=2 leaves "</", giving
			// {"<body","<br","</"}. Arrays of length 0 or 1 are left unchanged.
			while ( kk >= 0 && strar[kk].length() < temp.length() ) {
				strar[kk + 1] = strar[kk--];
			}
			strar[kk + 1] = temp;
		}
	}
	/**
	 * Built-in common menu block, replaced by init when HtmlEditorMenu.txt is found; static
	 * initializers run at class load, so it is set before main calls init. Each line is
	 * comma-separated, with the item text first and a final number of 44, 32 or 54, plus 重複使用なし on
	 * some lines. Indented lines start with a tab. The charset meta line embeds the JVM default
	 * charset name, such as UTF-8, read once at class initialization.
	 */
	static String htmlMenuStrCommon = ""
	                                  + "インライン要素,<body,</body>,44\n"
	                                  + "	<br>,<body,</body>,44\n"
	                                  + "	<img src=\"\">,<body,</body>,44\n"
	                                  + "	<span></span>,<body,</body>,44\n"
	                                  + "	<a href=\"\"></a>,<body,</body>,44\n"
	                                  + "	<strong></strong>,<body,</body>,44\n"
	                                  + "	<b></b>,<body,</body>,44\n"
	                                  + "	<u></u>,<body,</body>,44\n"
	                                  + "	<i></i>,<body,</body>,44\n"
	                                  + "	<em></em>,<body,</body>,44\n"
	                                  + "	<sup></sup>,<body,</body>,44\n"
	                                  + "	<sub></sub>,<body,</body>,44\n"
	                                  + "	<font size=\"1-7\" color=\"red\" face=\"cursive\"></font>,<body,</body>,44\n"
	                                  + "	<iframe src=\"\"></iframe>,<body,</body>,44\n"
	                                  + "	<textarea ></textarea>,<body,</body>,44\n"
	                                  + "	<select ></select>,<body,</body>,44\n"
	                                  + "	<option ></option>,<select,</select>,44\n"
	                                  + "	<input >,<body,</body>,44\n"
	                                  + "<li></li>,<ul,</ul>,44\n"
	                                  + "<li></li>,<ol,</ol>,44\n"
	                                  + "<dt></dt>,<dl,</dl>,44\n"
	                                  + "<dd></dd>,<dl,</dl>,44\n"
	                                  + "<td></td>,<tr,</tr>,44\n"
	                                  + "<th></th>,<tr,</tr>,44\n"
	                                  + "<caption></caption>,<table,</table>,44\n"
	                                  + "<tr></tr>,<table,</table>,44\n"
	                                  + "<frame src=\"\">,<frameset,</frameset>,44\n"
	                                  + "<head></head>,,<head,44,重複使用なし\n"
	                                  + "<body></body>,,<body,44,重複使用なし\n"
	                                  + "<frameset rows=\"25%\\\\,*\"></frameset>,<html,</html>,44\n"
	                                  + "<title></title>,<head,</head>,44\n"
	                                  + "<h1></h1>,<body,</body>,44\n"
	                                  + "<h2></h2>,<body,</body>,44\n"
	                                  + "<p></p>,<body,</body>,44\n"
	                                  + "<pre></pre>,<body,</body>,44\n"
	                                  + "<ul></ul>,<body,</body>,44\n"
	                                  + "<ol></ol>,<body,</body>,44\n"
	                                  + "<dl></dl>,<body,</body>,44\n"
	                                  + "<table border></table>,<body,</body>,44\n"
	                                  + "<div></div>,<body,</body>,44\n"
	                                  + "<form action=\"\" ></form>,<body,</body>,44\n"
	                                  + "<hr>,<body,</body>,44\n"
	                                  + "<!--  -->,,,44\n"
	                                  + ""
	                                  + "cursive;,font-family:,;,32\n"
	                                  + "sans-serif;,font-family:,;,32\n"
	                                  + "serif;,font-family:,;,32\n"
	                                  + "monospace;,font-family:,;,32\n"
	                                  + "fantasy;,font-family:,;,32\n"
	                                  + "normal;,font-style:,;,32\n"
	                                  + "italic;,font-style:,;,32\n"
	                                  + "bold;,font-weight:,;,32\n"
	                                  + "xx-small;,font-size:,;,32\n"
	                                  + "x-small;,font-size:,;,32\n"
	                                  + "small;,font-size:,;,32\n"
	                                  + "medium;,font-size:,;,32\n"
	                                  + "large;,font-size:,;,32\n"
	                                  + "x-large;,font-size:,;,32\n"
	                                  + "xx-large;,font-size:,;,32\n"
	                                  + "right;,float:,;,32\n"
	                                  + "left;,float:,;,32\n"
	                                  + "left;,clear:,;,32\n"
	                                  + "right;,clear:,;,32\n"
	                                  + "both;,clear:,;,32\n"
	                                  + "solid;,border-style:,;,32\n"
	                                  + "dotted;,border-style:,;,32\n"
	                                  + "dashed;,border-style:,;,32\n"
	                                  + "double;,border-style:,;,32\n"
	                                  + "groove;,border-style:,;,32\n"
	                                  + "ridge;,border-style:,;,32\n"
	                                  + "inset;,border-style:,;,32\n"
	                                  + "outset;,border-style:,;,32\n"
	                                  + "white;,color:,;,32\n"
	                                  + "silver;,color:,;,32\n"
	                                  + "gray;,color:,;,32\n"
	                                  + "black;,color:,;,32\n"
	                                  + "fuchsia;,color:,;,32\n"
	                                  + "red;,color:,;,32\n"
	                                  + "maroon;,color:,;,32\n"
	                                  + "aqua;,color:,;,32\n"
	                                  + "teal;,color:,;,32\n"
	                                  + "blue;,color:,;,32\n"
	                                  + "navy;,color:,;,32\n"
	                                  + "yellow;,color:,;,32\n"
	                                  + "olive;,color:,;,32\n"
	                                  + "lime;,color:,;,32\n"
	                                  + "green;,color:,;,32\n"
	                                  + "default;,cursor:,;,32\n"
	                                  + "pointer;,cursor:,;,32\n"
	                                  + "move;,cursor:,;,32\n"
	                                  + "text;,cursor:,;,32\n"
	                                  + "wait;,cursor:,;,32\n"
	                                  + "help;,cursor:,;,32\n"
	                                  + "n-resize;,cursor:,;,32\n"
	                                  + "w-resize;,cursor:,;,32\n"
	                                  + "underline;,text-decoration:,;,32\n"
	                                  + "overline;,text-decoration:,;,32\n"
	                                  + "line-through;,text-decoration:,;,32\n"
	                                  + "none;,text-decoration:,;,32\n"
	                                  + "repeat-y;,background-repeat:,;,32\n"
	                                  + "repeat;,background-repeat:,;,32\n"
	                                  + "no-repeat;,background-repeat:,;,32\n"
	                                  + "top;,vertical-align:,;,32\n"
	                                  + "middle;,vertical-align:,;,32\n"
	                                  + "bottom;,vertical-align:,;,32\n"
	                                  + "square;,list-style-type:,;,32\n"
	                                  + "circle;,list-style-type:,;,32\n"
	                                  + "decimal;,list-style-type:,;,32\n"
	                                  + "none;,list-style-type:,;,32\n"
	                                  + "disc;,list-style-type:,;,32\n"
	                                  + "lower-roman;,list-style-type:,;,32\n"
	                                  + "upper-roman;,list-style-type:,;,32\n"
	                                  + "lower-alpha;,list-style-type:,;,32\n"
	                                  + "upper-alpha;,list-style-type:,;,32\n"
	                                  + "relative ;,position:,;,32\n"
	                                  + "absolute;,position:,;,32\n"
	                                  + "static;,position:,;,32\n"
	                                  + "fixed;,position:,;,32\n"
	                                  + "width=\"\",<img,>,32\n"
	                                  + "href=\"\",<a,>,32\n"
	                                  + "target=\"\",<a,>,32\n"
	                                  + "width=\"\",<table,>,32\n"
	                                  + "width=\"\",<div,>,32\n"
	                                  + "width=\"\",<td,>,32\n"
	                                  + "height=\"\",<img,>,32\n"
	                                  + "height=\"\",<table,>,32\n"
	                                  + "height=\"\",<div,>,32\n"
	                                  + "height=\"\",<tr,>,32\n"
	                                  + "rows=\"\",<textarea,>,32\n"
	                                  + "cols=\"\",<textarea,>,32\n"
	                                  + "align=\"right\",<img,>,32\n"
	                                  + "clear=\"both\",<br,>,32\n"
	                                  + "alt=\"\",<img,>,32\n"
	                                  + "rowspan=\"\",<td,>,32\n"
	                                  + "colspan=\"\",<td,>,32\n"
	                                  + "cols=\"\",<frameset,>,32\n"
	                                  + "rows=\"\",<frameset,>,32\n"
	                                  + "target=\"_blank\",<a,>,32\n"
	                                  + ""
	                                  + "\"button\",type=,\",32\n"
	                                  + "\"text\",type=,\",32\n"
	                                  + "\"submit\",type=,\",32\n"
	                                  + "\"image\",type=,\",32\n"
	                                  + "\"reset\",type=,\",32\n"
	                                  + "\"radio\",type=,\",32\n"
	                                  + "\"checkbox\",type=,\",32\n"
	                                  + "\"password\",type=,\",32\n"
	                                  + "\"hidden\",type=,\",32\n"
	                                  + "type=,<input,>,32\n"
	                                  + "value=\"\",<input,>,32\n"
	                                  + "value=\"\",<option,>,32\n"
	                                  + "tabindex=\"\",<input,>,32\n"
	                                  + "onclick=\"\",<input,>,32\n"
	                                  + "size=\"\",<input,>,32\n"
	                                  + "size=\"\",<select,>,32\n"
	                                  + "tabindex=\"\",<select,>,32\n"
	                                  + "selected,<option,>,32\n"
	                                  + "checked,\"radio\",>,32\n"
	                                  + "cols=\"\",<textarea,>,32\n"
	                                  + "rows=\"\",<textarea,>,32\n"
	                                  + "action=,<form,>,32\n"
	                                  + "method=,<form,>,32\n"
	                                  + "\"GET\",method=,\",32\n"
	                                  + "\"POST\",method=,\",32\n"
	                                  + "style=\"\",<,>,32\n"
	                                  + "class=\"\",<,>,32\n"
	                                  + "name=\"\",<,>,32\n"
	                                  + "id=\"\",<,>,32\n"
	                                  + "イベント,<,>,32\n"
	                                  + "	onclick=\"\",<,>,32\n"
	                                  + "	ondblclick=\"\",<,>,32\n"
	                                  + "	onmousedown=\"\",<,>,32\n"
	                                  + "	onmouseup=\"\",<,>,32\n"
	                                  + "	onmouseover=\"\",<,>,32\n"
	                                  + "	onmouseout=\"\",<,>,32\n"
	                                  + "	onmousemove=\"\",<,>,32\n"
	                                  + "	onblur=\"\",<,>,32\n"
	                                  + "	onfocus=\"\",<,>,32\n"
	                                  + "	onchange=\"\",<,>,32\n"
	                                  + "	onkeydown=\"\",<,>,32\n"
	                                  + "	onkeyup=\"\",<,>,32\n"
	                                  + "	onkeypress=\"\",<,>,32\n"
	                                  + "	onload=\"\",<,>,32\n"
	                                  + "	onunload=\"\",<,>,32\n"
	                                  + "	onselect=\"\",<,>,32\n"
	                                  + "特殊文字,<body,</body>,54\n"
	                                  + "	&nbsp;,<body,</body>,54\n"
	                                  + "	&lt;,<body,</body>,54\n"
	                                  + "	&gt;,<body,</body>,54\n"
	                                  + "	&amp;,<body,</body>,54\n"
	                                  + ""
	                                  + "その他,<head,</head>,44\n"
	                                  + "	<style type=\"text/css\">body { background-color: #FFEEBB;}</style>,<head,</head>,44\n"
	                                  + "	<link rel=\"stylesheet\" href=\"cool.css\" type=\"text/css\">,<head,</head>,44\n"
	                                  + "	<script type=\"text/javascript\"><!-- // --></script>,<head,</head>,44\n"
	                                  + "	<meta http-equiv=\"Content-Type\" content=\"text/html; charset="
	                                  + java.nio.charset.Charset.defaultCharset().name()
	                                  + "\">,<head,</head>,44\n"
	                                  + "	<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" >,<head,</head>,44\n"
	                                  + "	<meta http-equiv=\"Content-Language\" content=\"ja\">,<head,</head>,44\n"
	                                  + "	<meta http-equiv=\"Content-Style-Type\" content=\"text/css\">,<head,</head>,44\n"
	                                  + "	<meta http-equiv=\"Content-Script-Type\" content=\"text/javascript\">,<head,</head>,44\n"
	                                  + "	<meta name=\"Keywords\" content=\"\">,<head,</head>,44\n"
	                                  + "	<meta name=\"Description\" content=\"\">,<head,</head>,44\n"
	                                  + "文字・記号style,style,</,32\n"
	                                  + "	color: blue;,style,</,32\n"
	                                  + "	background-color: yellow;,style,</,32\n"
	                                  + "	font-size: 12pt;,style,</,32\n"
	                                  + "	font-family: monospace;,style,</,32\n"
	                                  + "	font-style: italic;,style,</,32\n"
	                                  + "	font-weight: normal;,style,</,32\n"
	                                  + "	line-height: 2em;,style,</,32\n"
	                                  + "	text-decoration: line-through;,style,</,32\n"
	                                  + "	list-style-type: square;,style,</,32\n"
	                                  + "	word-break: break-all;,style,</,32\n"
	                                  + "	white-space: pre;,style,</,32\n"
	                                  + "画像style,style,</,32\n"
	                                  + "	background-image: url(\"1.gif\"),style,</,32\n"
	                                  + "	background-repeat: repeat-x;,style,</,32\n"
	                                  + "	vertical-align: top;,style,</,32\n"
	                                  + "	cursor: pointer;,style,</,32\n"
	                                  + "配置style,style,</,32\n"
	                                  + "	float: left;,style,</,32\n"
	                                  + "	margin-bottom: 2px;,style,</,32\n"
	                                  + "	padding-top: 2px;,style,</,32\n"
	                                  + "	text-align: center;,style,</,32\n"
	                                  + "	line-height: 1.5em;,style,</,32\n"
	                                  + "	position: absolute; z-index: 1; left: 10px; top: 10px;,style,</,32\n"
	                                  + "罫線style,style,</,32\n"
	                                  + "	border-style: dotted;,style,</,32\n"
	                                  + "	border-width: 2px;,style,</,32\n"
	                                  + "	border-color: blue;,style,</,32\n"
	                                  + "	border-bottom: solid 1px #FF0000;,style,</,32\n"
	                                  + "javascript,<script,</script>,32\n"
	                                  + "	random(),Math.,;,32\n"
	                                  + "	floor(),Math.,;,32\n"
	                                  + "	alert(\"\");,<script,</script>,32\n"
	                                  + "	function (){},<script,</script>,32\n"
	                                  + "	document.,<script,</script>,32\n"
	                                  + "	parseInt(\"\"),<script,</script>,32\n"
	                                  + "	parseFloat(\"\"),<script,</script>,32\n"
	                                  + "	Math.,<script,</script>,32\n"
	                                  + "	getElementById(\"\"),<script,</script>,32\n"
	                                  + "	innerHTML,<script,</script>,32\n"
	                                  + "	toUpperCase(),<script,</script>,32\n"
	                                  + "	toLowerCase(),<script,</script>,32\n"
	                                  + "";

	/**
	 * Prefix used when init gets false: one bare html entry, which setAttrKeyWords reduces to
	 * "<html".
	 */
	static String htmlMenuStrHtmlTag = ""
	                             + "<html ></html>,,<html,44,重複使用なし\n"
	                             + "";

	/**
	 * Prefix used when init gets true: DOCTYPE variants and then two html entries with a lang
	 * attribute. setAttrKeyWords reduces each to "<!DOCTYPE" or "<html", so htmKeyWords receives
	 * repeats.
	 */
	static String htmlMenuStrDoctype = ""
	                             + "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">,,<!DOCTYPE ,44,重複使用なし\n"
	                             + "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">,,<!DOCTYPE ,44,重複使用なし\n"
	                             + "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\" \"http://www.w3.org/TR/html4/frameset.dtd\">,,<!DOCTYPE ,44,重複使用なし\n"
	                             + "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">,,<!DOCTYPE ,44,重複使用なし\n"
	                             + "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD Compact HTML 1.0 Draft//EN\"> ,,<!DOCTYPE ,44,重複使用なし\n"
	                             + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">,,<!DOCTYPE ,44,重複使用なし\n"
	                             + "<!DOCTYPE html>,,<!DOCTYPE ,44,重複使用なし\n"
	                             + "<html lang=\"ja\"></html>,,<html,44,重複使用なし\n"
	                             + "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"ja\" xml:lang=\"ja\"></html>,,<html,44,重複使用なし\n"
	                             + "";
}
