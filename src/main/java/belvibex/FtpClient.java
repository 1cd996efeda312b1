/*
 * Uploads one local file to an FTP server in passive mode, from a modal Swing dialog or from the
 * command line. The dialog collects the address (host, optionally followed by a remote path), the
 * user name and the password. Pressing the button runs open, certificate, upload and quit in that
 * order over one control connection on port 21. Commands are CRLF-terminated text, and each reply
 * is judged by its first digit. open sets serverUpDir and certificate sets remoteUserDir, and
 * upload depends on both. Each STOR or LIST opens a fresh data socket at the address and port that
 * the PASV command just before it returned.
 */
package belvibex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class FtpClient extends JDialog implements ActionListener
{
	static boolean rtnFlag = true;

	// コントロール用接続
	Socket socketCtrl;
	/**
	 * Replies are read one line at a time and commands are written as raw bytes; both streams
	 * belong to socketCtrl and are closed by quit.
	 */
	BufferedReader brCtrl;
	OutputStream osCtrl;

	// データ送信用接続
	Socket socketData;
	/**
	 * Filled by cmdPASV_Send, so a PASV must be sent before every data socket is opened.
	 */
	String pasv_IP;
	int pasv_port;
	InputStream isData;
	OutputStream osData;

	static String serverAddress;
	/**
	 * Static, so the values are shared by every instance; open resets serverUpDir on each call.
	 */
	static String remoteUserDir = "";	// サーバ(ログイン時)のリモート・ワーキング・ディレクトリ。
	static String serverUpDir = "";		// サーバのアップ・ディレクトリ。
	static String localUserDir = System.getProperty("user.dir");	// ローカルのカレント・ワーキング・ディレクトリ。

	JPanel panel = new JPanel();
	JTextField txtServerIP = new JTextField("server.example");
	JTextField txtUpfile = new JTextField("");
	JTextField txtUser = new JTextField("");
	JTextField txtPasswd = new JPasswordField("");
	JButton btnUpload = new JButton("アップロード");

	static final String CRLF = "\r\n";

	//----------------
	// メッセージ出力
	//----------------
	static void printlnMsg(String str)
	{
		System.out.println("\t" + str);
	}
	static void printReceive(String str)
	{
		System.out.print(str);
	}
	static void printSend(String str)
	{
		System.out.print(" SEND===>" + str);
	}

	//------------------
	// コンストラクタ
	//------------------
	public FtpClient()
	{

	}
	public FtpClient(JFrame parent, String upFile)
	{
		// The dialog is modal, so setVisible(true) at the end does not return until
		// actionPerformed disposes it or the user closes it.
		super(parent, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("ftp　パッシブモード(passive mode)ファイルアップロード");
		setContentPane(panel);
		panel.setPreferredSize(new Dimension(400, 200));
		init(upFile);
		btnUpload.addActionListener(this);
		pack();
		setVisible(true);
	}

	// 深いディレクトリをアップロードした場合、そのディレクトリを設定してみる。
	public FtpClient(JFrame parent, String upFile, String rootDir)
	{
		super(parent, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("ftp　パッシブモード(passive mode)ファイルアップロード");
		setContentPane(panel);
		panel.setPreferredSize(new Dimension(400, 200));
		init(upFile);
		btnUpload.addActionListener(this);
		pack();
		// ローカルのディレクトリ構成とサーバのディレクトリ構成の差分を取る。
		System.out.println(rootDir);
		System.out.println(upFile);
		// Appends the file's subdirectory below rootDir to the address field; for example, rootDir
		// "C:\site", upFile "C:\site\a\b\x.htm" and an address of "host/up" give s1 "\a\b\x.htm",
		// index 4 and "/a/b", so the address becomes "host/up/a/b". A file directly under rootDir
		// gives index 0 and an empty suffix.
		if ( upFile.startsWith(rootDir) ) {
			String s1 = upFile.substring(rootDir.length());
			int index = s1.lastIndexOf(File.separator);
			if ( index != -1 ) {
				String s = s1.substring(0, index).replace(File.separator.charAt(0), '/');
				s = txtServerIP.getText() + s;
				txtServerIP.setText(s);
			}
		}
		// The field is changed after pack() but before the dialog is shown, so the user sees the
		// extended address.
		setVisible(true);
	}

	public void init(String upFile)
	{
		final int HEIGHT = 20;
		int  y = 20;
		final int GAPX = 10;
		final int GAPY = 10;
		final int X = 20;
		final int WIDTH = 110;
		final int WIDTH2 = 250;
		// With absolute positioning, rows sit at y = 20, 50, 80, 110 and 140 (HEIGHT + GAPY = 30
		// per row) and fields start at X2 = 140; the 40-pixel-high button ends at 180, inside the
		// 200-pixel panel.
		final int X2 = X + WIDTH + GAPX;

		panel.setLayout(null);
		panel.setBackground(new Color(220,240,255));

		// アップ先アドレス。
		JLabel label01 = new JLabel("アップ先アドレス");
		panel.add(label01);
		label01.setBounds(X, y, WIDTH, HEIGHT);

		panel.add(txtServerIP);
		txtServerIP.setBounds(X2, y, WIDTH2, HEIGHT);
		// Saved settings replace the field defaults only when they are non-null.
		if ( XmlParameter.destination != null ) {
			txtServerIP.setText(XmlParameter.destination);
		}

		// アップファイル
		y += (HEIGHT + GAPY);
		JLabel label02 = new JLabel("アップファイル");
		panel.add(label02);
		label02.setBounds(X, y, WIDTH, HEIGHT);

		panel.add(txtUpfile);
		txtUpfile.setBounds(X2, y, WIDTH2, HEIGHT);
		txtUpfile.setText(upFile);
		// The file to upload is fixed by the caller, and STOR later sends only its name.
		txtUpfile.setEditable(false);

		// ユーザー名。
		y += (HEIGHT + GAPY);
		JLabel label03 = new JLabel("ユーザー名");
		panel.add(label03);
		label03.setBounds(X, y, WIDTH, HEIGHT);

		panel.add(txtUser);
		txtUser.setBounds(X2, y, WIDTH2, HEIGHT);
		if ( XmlParameter.user != null ) {
			txtUser.setText(XmlParameter.user);
		}

		// パスワード。
		y += (HEIGHT + GAPY);
		JLabel label04 = new JLabel("パスワード");
		panel.add(label04);
		label04.setBounds(X, y, WIDTH, HEIGHT);

		panel.add(txtPasswd);
		txtPasswd.setBounds(X2, y, WIDTH2, HEIGHT);
		if ( XmlParameter.password != null ) {
			txtPasswd.setText(XmlParameter.password);
		}

		// アップロードボタン。
		y += (HEIGHT + GAPY);
		panel.add(btnUpload);
		btnUpload.setBounds(X2, y, WIDTH2-20, HEIGHT+20);
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try {
			// Any failed step throws, so the remaining steps are skipped and the error dialog
			// shows the exception message.
			open( txtServerIP.getText() );
			certificate( txtUser.getText(), txtPasswd.getText());
			upload( new File(txtUpfile.getText()) );
			quit();
		}
		catch( Exception e ) {
			try {
				// Only the control socket is closed here; a data socket is closed by the method
				// that opened it.
				if ( socketCtrl != null ) socketCtrl.close();	// quit() まで届かなかった接続を閉じる
			}
			catch( Exception ce ) {
			}
			JOptionPane.showMessageDialog(this, e.getMessage(), "アップロード失敗", JOptionPane.ERROR_MESSAGE);
		}
		this.setVisible(false);
		// certificate has already stored the credentials in XmlParameter if it was reached, so
		// these fields are normally non-null by now and keep whatever the user typed.
		if ( XmlParameter.user != null ) {
			XmlParameter.user = txtUser.getText();
		}
		if ( XmlParameter.password != null ) {
			XmlParameter.password = txtPasswd.getText();
		}
		dispose();
	}

	//-----------------------
	// コントロール用接続
	//-----------------------
	String receiveCtrl() throws Exception
	{
		// Returns a single reply line without its terminator; a multi-line reply leaves its later
		// lines for the next read.
		return brCtrl.readLine();
	}
	void sendCtrl(String message) throws Exception
	{
		printSend(message);
		// getBytes() uses the platform default charset.
		osCtrl.write(message.getBytes());
		osCtrl.flush();
	}

	//----------
	// open 
	//----------
	// address には、「IPアドレス」か「IPアドレス+/~)」が含まれる。
	public void open(String address) throws Exception {
		// Splits at the first '/': "host/pub/www" gives address "host" and serverUpDir "/pub/www";
		// without a slash, serverUpDir stays "".
		int index = address.indexOf('/');
		serverUpDir = "";
		if ( index != -1 ) {
			serverUpDir = address.substring(index);
			address = address.substring(0, index);
		}

		serverAddress = address;
		socketCtrl = new Socket(address, 21);
		brCtrl = new BufferedReader(new InputStreamReader(socketCtrl.getInputStream()));
		osCtrl = socketCtrl.getOutputStream();
		String message = receiveCtrl();	// 220
		printReceive(message + "\n");
		// The server greeting must be a 220 reply before any command is sent.
		if ( ! message.startsWith("220") ) throw new Exception("FtpClient:" + message);
	}
	@Override
	protected void finalize()
	{

	}

	//-------------------
	// 認証: USER, PASS
	//-------------------
	public void certificate(String user, String pass) throws Exception {
		// The credentials are stored before the login is attempted, so they are kept even if it
		// fails.
		XmlParameter.user = user;
		XmlParameter.password = pass;
		// USER
		sendCtrl("USER " + user + CRLF);
		String message = receiveCtrl();					// 331 認証が必要です。
		System.out.println(message);
		// Any 3xx reply to USER is accepted as a request for PASS, and any 2xx reply to PASS
		// counts as logged in.
		if ( ! message.startsWith("3") ) throw new Exception("certificate:" + message);
		// PASS
		sendCtrl("PASS " + pass + CRLF);
		message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("2") ) throw new Exception("certificate_2:" + message);

		// The login directory is remembered so that changeCurrentDirWithMKD can start every walk
		// from it.
		remoteUserDir = cmdPWD();
		printlnMsg("起動時のリモート・ワーキング・ディレクトリ:" + remoteUserDir);
	}

	//-----------------------
	// CWD
	//-----------------------
	public void cmdCWD0() throws Exception 
	{
		sendCtrl("CWD /" + CRLF);
		String message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("2") ) throw new Exception("cmdCWD0:" + message);
	}

	//-----------------------
	// PWD
	//-----------------------
	public String cmdPWD() throws Exception 
	{
		sendCtrl("PWD" + CRLF);
		String message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("2") ) new Exception("cmdPWD:" + message);
		// Takes the text between the first two quotes: "257 \"/home/u\" is current" gives
		// "/home/u". A reply with no quote is returned whole.
		int index = message.indexOf('"');
		if ( index != -1 ) {
			message = message.substring(index+1);
			index = message.indexOf('"');
			message = message.substring(0, index);
		}
		return message;
	}

	//-----------------------
	// CWD
	//-----------------------
	public boolean cmdCWD(String path) throws Exception 
	{
		sendCtrl("CWD " + path + CRLF);
		String message = receiveCtrl();
		printReceive(message + "\n");
		// Returns false instead of throwing, so changeCurrentDirWithMKD can create the directory
		// and retry.
		if ( ! message.startsWith("2") ) return false;
		return true;
	}

	//-------------
	// CHMOD
	//-------------
	public boolean cmdCHMOD(String parm, String target) throws Exception 
	{
		sendCtrl("SITE CHMOD " + parm + " " + target + CRLF);
		String message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("2") ) return false;
		return true;
	}

	//-------------
	// MKD
	//-------------
	public void cmdMKD(String dir) throws Exception 
	{
		sendCtrl("MKD " + dir + CRLF);
		String message = receiveCtrl();
		System.out.println(message);
		if ( ! message.startsWith("2") ) throw new Exception("cmdMKD:" + message);
	}

	//-----------------------
	// ディレクトリの移動
	//-----------------------
	// path	サーバの重畳ディレクトリへの文字列.	なお先頭の文字は "/" である。
	public void changeCurrentDirWithMKD(String path, boolean flag) throws Exception 
	{
		// 初期状態にもどす。サーバのユーザ・ワーキング・ディレクトリ。
		cmdCWD(remoteUserDir);
		// The walk starts from remoteUserDir, not from the server root, so path is followed
		// relative to the login directory.
		String s = cmdPWD();
		printlnMsg("ファイル転送位置移動準備 path:" + s);
		if ( path.equals("") ) return;

		// 先頭の文字が "/" になっているはず。そのため、"/a/b/ccc"→"a/b/ccc"へ加工する。
		// これが、ディレクトリ処理のときの終了条件となる。
		if ( ! path.endsWith("/") ) path += "/";
		path = path.substring(1);
		if ( path.equals("") ) return;
		if ( path.endsWith("/") ) path = path.substring(0, path.length()-1);
		while(true) {
			String s2 = path;
			int index = path.indexOf('/');			// index==0の処理。
			if ( index != -1 ) {
				s2 = path.substring(0, index);
				path = path.substring(index+1);
			}
			else {
				path = "";
			}

			// Empty segments, such as those from "a//b", are skipped without sending a command.
			if ( ! s2.equals("") ) {
				if  ( ! cmdCWD(s2) ) {
					// With flag false a missing directory is an error; with true it is created,
					// optionally given dir_attrib and entered.
					if ( ! flag ) {
						throw new Exception("changeCurrentDirのCWD移動失敗");
					}
					cmdMKD(s2);	// ディレクトリの作成。
					if ( XmlParameter.dir_attrib != null ) {
						cmdCHMOD(XmlParameter.dir_attrib, s2);
					}
					if  ( ! cmdCWD(s2) ) {
						throw new Exception("changeCurrentDirWithMKDでdir作成後の移動失敗");
					}
				}
			}
			s = cmdPWD();
			printlnMsg("ファイル転送位置移動準備 path:" + s);
			if ( path.equals("") ) break;
		}
	}

	//--------------
	// PASV
	//--------------
	// 227 Entering Passieve Mode (192,168,0,33,4,16)
	public void cmdPASV_Send() throws Exception 
	{
		sendCtrl("PASV" + CRLF);
		String message;
		// PASV ポートを取得できるまで、レスポンスを読み続ける。
		while ( true ) {
			// Reads reply lines until the 227 line arrives; any line that does not start with '2'
			// aborts.
			message = receiveCtrl();
			printReceive(message + "\n");
			if ( ! message.startsWith("2") ) throw new Exception("Error PASV Mode:" + message);
			if ( message.startsWith("227") )	break;
		}
		// "("の後ろから、")"の前までの文字列。(192,168,1,200,4,132)
		String str = message.substring(message.indexOf('(')+1);
		int endIndex = str.indexOf(')');
		str = str.substring(0, endIndex);
		String[] parm = str.split(",");
		pasv_IP = parm[0] + "." + parm[1] + "." + parm[2] + "." + parm[3];
		pasv_port = Integer.parseInt(parm[4]) * 256 + Integer.parseInt(parm[5]);
    }

	//-------------
	// LIST
	//-------------
	// path	サーバの重畳ディレクトリへの文字列.	なお先頭の文字は "/" である。
	public void cmdLIST(String path) throws Exception 
	{
		// PASV 送信
		cmdPASV_Send();

		// The command goes out before the data socket connects; then a 1xx preliminary reply must
		// arrive, the data is read to end of stream, and a 2xx final reply closes the exchange.
		sendCtrl("LIST " + path + CRLF);
		printlnMsg("PASV接続　" + pasv_IP + ":" + pasv_port);

		socketData = new Socket(pasv_IP, pasv_port);
		isData = socketData.getInputStream();
		osData = socketData.getOutputStream();
		String message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("1") ) {
			socketData.close();
			throw new Exception("upload2:" + message);
		}

		while (true) {
			// Each byte is printed as one char, with no charset decoding.
			int c = isData.read();
			if ( c == -1 ) break;
			System.out.print((char)c);
		}
		osData.close();
		isData.close();
		socketData.close();

		message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("2") ) throw new Exception("LIST:" + message);
	}

	//------------------------
	// アップロード　STOR
	//------------------------
	public void upload(File file) throws Exception 
	{
		// ダウンロード　アップロード共通
		sendCtrl("TYPE I" + CRLF);
		String message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("2") ) throw new Exception("upload:" + message);

		// アップディレクトリの移動
		changeCurrentDirWithMKD( serverUpDir, true);

		// PASV 送信
		cmdPASV_Send();

		// STOR　送信
		sendCtrl("STOR " + file.getName() + CRLF);
		printlnMsg("PASV接続　" + pasv_IP + ":" + pasv_port);
		socketData = new Socket(pasv_IP, pasv_port);
		isData = socketData.getInputStream();
		osData = socketData.getOutputStream();
		message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("1") ) {
			socketData.close();
			throw new Exception("upload2:" + message);
		}

		// ファイルのアップロード
		InputStream fis = new FileInputStream(file);
		// The whole file is read into one buffer, looping because read may return fewer bytes than
		// asked. An empty file gives remain 0 and a zero-length read, so the loop ends at once and
		// zero bytes are stored.
		int totalSize = (int)file.length();
		byte[] buf = new byte[ totalSize ];
		int offset = 0;
		int remain = totalSize;
		while (true) {
			int readSize = fis.read(buf, offset, remain);
			if ( readSize == -1 ) break;
			remain -= readSize;
			offset += readSize;
			if ( remain == 0 )	break;
		}
		fis.close();
		osData.write(buf);
		osData.flush();
		// Closing the data connection marks the end of the file; the server's completion reply is
		// read only after that.
		osData.close();
		isData.close();
		socketData.close();
		message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("2") ) throw new Exception("upload:" + message);

		// ファイル・アップロード後の属性変更。
		if ( XmlParameter.file_attrib != null ) {
			// The mode is applied by name in the current remote directory, where the file was just
			// stored.
			cmdCHMOD(XmlParameter.file_attrib, file.getName());
		}
	}

	//----------
	// QUIT
	//----------
	public void quit() throws Exception 
	{
		// The reply is printed and the reader, stream and socket are closed whatever its code.
		sendCtrl("QUIT" + CRLF);
		String message = receiveCtrl();
		printReceive(message + "\n");
		if ( ! message.startsWith("2") ) new Exception("quit:" + message);
		brCtrl.close();
		osCtrl.close();
		socketCtrl.close();
	}

	//-------------
	// テスト用。
	//-------------
	void testUpload1()
	{	try {
			// Runs the same open, certificate, upload and quit sequence as the dialog, but with
			// fixed values.
			open("192.168.0.3");
			certificate("guest", "guest2");
			upload( new File("D:\\商用プロ\\public_html\\AAA.htm") );
			quit();
			// After quit, isConnected() still reports true because it shows whether the socket was
			// ever connected; isClosed() shows the close.
			printlnMsg("接続状態：" + socketCtrl.isConnected() + "\n");
			printlnMsg("接続を閉じている？：" + socketCtrl.isClosed() + "\n");
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	//------------
	// テスト用
	//------------
	void testUpload1(String server, String user, String passwd, String filename)
	{
		try {
			// Same sequence, with every value taken from the arguments; errors are printed as
			// stack traces.
			open(server);
			certificate(user, passwd);
			upload( new File(filename) );
			quit();
			printlnMsg("接続状態：" + socketCtrl.isConnected());
			printlnMsg("接続を閉じている？：" + socketCtrl.isClosed());
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		printlnMsg("ローカルの基準ディレクトリ:" + localUserDir);
		// The no-argument constructor builds an unshown dialog that serves only as a protocol
		// client here.
		FtpClient client = new FtpClient();
		XmlParameter.getXml();
		// Exactly four arguments are needed (address, user, password, file); otherwise a fixed set
		// of values is used.
		if ( args.length != 4 ) {
			System.out.println("コマンドラインで、あて先,ユーザ名,パスワード,アップロードファイル　の指定が必要です。 ");
			args = new String[] { "localhost", "testuser", "PASSWORD_PLACEHOLDER", "test.html" };	// 指定が無ければテスト用の値
		}


		client.testUpload1(args[0], args[1], args[2], args[3]);

		printlnMsg("終了！！");
	}
}
