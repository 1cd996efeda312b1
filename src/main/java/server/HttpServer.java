/*
 * Serves one HTTP request on an accepted socket, doing the whole exchange inside the constructor.
 * run reads the header block, takes the path, the Content-Length body and the multipart boundary,
 * then picks one of three routes. A .class path runs as CGI code from the document root, an .exe
 * path goes to WindowExc, and any other path is served as a static file under the document root.
 * Each response is a header string, from getHeaderString or ErrorHtml, followed by a body, after
 * which the socket is closed. sndBody is the shared slot through which CGI code and ErrorHtml
 * supply the body.
 */
package server;

import java.applet.Applet;
import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

class HttpServer implements HttpServerInterface {
	JWebServerPanel panel;
	Socket    socket        ;   // クライアント接続ソケット
    OutputStream  ostream     ;   // socket のアウト
    InputStream   istream     ;   // socket のイン
    /**
     * Holds one header line per read1 call, or a 2048-byte chunk of a longer line.
     */
    byte buffer[] = new byte[2048] ; // クライアントのリクエストのバッファ

    /**
     * Number of valid bytes that read1 left in buffer.
     */
    int count ;

    String  recHeader   =null;   // ブロック文字列
    int  contentLength  = 0    ;   // Content-Length

    String path =""  ;   // Requeestのパス

    String Content_Type=""    ;

    /**
     * Exactly contentLength bytes read after the headers; stays null when the request has no
     * Content-Length.
     */
    byte[] requestBody;  // request
    /**
     * For multipart requests this is "--" plus the boundary parameter, the form delimiter lines
     * take in the body; otherwise it is empty.
     */
    String boundary = "" ; // POST法の場合のboundary

    /**
     * Null means no body was produced, which SendHeadAndBody(String) turns into a 404 page.
     */
    byte[] sndBody = null ;  // 送付する対象 （バイナリ　又は html文）

    File  file ;

    /**
     * Created on first use by cgiClass and reused for later CGI classes in this instance.
     */
    URLClassLoader cgiLoader ; // ドキュメントルートの CGI クラスを読むローダー


    //CR LF
    static final byte crlf[] ={0x0d,0x0a} ;

    /**
     * The whole request is handled before the constructor returns, so the calling thread stays
     * busy until the response has been sent.
     */
    public HttpServer(Socket socket,JWebServerPanel panel) throws Exception
     {
         this.socket = socket ;
         this.panel =panel;

         if ( panel.chkサーバーACCEPT情報.isSelected() ) {
           String mess = "ACCEPT Port :"+this.socket.getPort() ;
           InetAddress addr = this.socket.getInetAddress();

        	mess +=", Remote HostName:"+ addr.getCanonicalHostName() ;
            mess +=", Remote HostAddress :"+ addr.getHostAddress() ;


          DefaultHighlighter.DefaultHighlightPainter painter
          = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);
          Highlighter lighter = panel.textArea.getHighlighter();
          // The text length is measured before the append, so between..after covers exactly the
          // new message. A bad offset is ignored and leaves it unhighlighted.
          int between = panel.textArea.getText().length();
          int after   = between + mess.length();
          panel.textArea.append(mess + "\r\n");
          try
          {
          lighter.addHighlight(between,after, painter);
          }
          catch (BadLocationException e) { } ;
         }


         //ソケットの入出力システムへのアクセスを得る
        ostream = this.socket.getOutputStream();
        istream = this.socket.getInputStream();

         // The streams must be set before this call, because run reads and writes through them.
         run();
     }

    public int getContentLength() {
       return this.contentLength ;
    }

    public InputStream getInputStream() {
      return this.istream ;
    }
    public void setSendBodyData( byte[] rData ) {
      sndBody = rData ;
    }
    public String getBoundary() {
       return this.boundary ;
    }

    public void run()
    {
        try {
            // Headers are read up to the blank line, so any body comes next in the stream.
            recHeader= readBlock() ;
            if (panel.chkクライアント要求情報.isSelected())
               panel.textArea.append("Connection Request 『\r\n" + recHeader ) ;

            path  = getContentPath( recHeader );
            // For example, "a%20b.html" becomes "a b.html", matching the name on disk.
            path = URLDecoder.decode(path,"UTF-8");
            contentLength = getContentLength( recHeader) ;
            if ( contentLength != 0) {
               requestBody = new byte[ contentLength ] ;
               // readNBytes blocks until contentLength bytes have arrived or the stream ends.
               istream.readNBytes(requestBody, 0, contentLength);
               if (panel.chkクライアント要求情報.isSelected())
                   panel.textArea.append( new String( requestBody ) );
            }
            if (panel.chkクライアント要求情報.isSelected())
                panel.textArea.append( "』\r\n" );
            // Context-Typeを得る  "multipart/form-data; boundary=---------------------------7d433918694e0" ;
            Content_Type = getContentType(recHeader) ;
            // For example, "multipart/form-data; boundary=xyz" gives boundary "--xyz".
            if ( Content_Type.startsWith("multipart") ) {
               this.boundary= "" ;
               String boundary_delimitter = "boundary=";
               int eix = Content_Type.indexOf(boundary_delimitter) ;
               if ( eix != -1 ) {
                 boundary = "--" +Content_Type.substring(eix +boundary_delimitter.length());
              }
            } // end of boundary

            // .class paths run only while chk特別JavaCGI利用 is selected; otherwise they fall through
            // to the static-file route.
            if ( panel.chk特別JavaCGI利用.isSelected() && path.endsWith(".class") ) {
            	System.out.println("JavaClass生成:"+path);
                // "pkg.Name.class" becomes the class name "pkg.Name".
                int eix = path.indexOf(".class");
            	Class c = cgiClass(path.substring(0, eix));
            	// Calls the first of the class's public constructors with no arguments. A
            	// constructor that needs parameters throws here, and run's catch prints the error.
            	Object o = c.getConstructors()[0].newInstance((Object[])null);
            	if (o instanceof Applet ) {
            		System.out.println(path + "Appletアプレット送出");
            		// An Applet class is not run: its .class file is sent as bytes. A missing file
            		// leaves sndBody null, which gives a 404.
            		sndBody = loadFile(path) ;
                    SendHeadAndBody(path);
            	} else if (JavaMainExc.isJavaMainExc(c)) {
            		System.out.println(path +"static main実行");
            		new JavaMainExc().exec(this,path);
            	} else {
            		System.out.println(path +"JWebExc派生クラス実行");
            		Class[] parameterTypes = new Class[1];
            		parameterTypes[0] = Class.forName("java.lang.Object");
            		// getDeclaredMethod finds only methods declared on the class itself, not
            		// inherited ones. init(Object) receives this server; whatever it leaves in
            		// sndBody through setSendBodyData is sent next, and null gives a 404.
            		Method init = c.getDeclaredMethod("init", parameterTypes);
            		init.invoke(o,this);
                    SendHeadAndBody(path);
            	}

            }
            else
              if (path.endsWith(".exe") ) {

                 WindowExc exc ;
                 exc=new WindowExc();
                 exc.実行ファイル=path ;
                 exc.exec(this);
              }
              else {
                  System.out.println(path);
                 // 検索文字除去
                 int eix;
                 // The query string is dropped only on this route, so "page.html?x=1" is served as
                 // "page.html".
                 if (( eix = path.indexOf('?') ) != -1 ) {
                    path=  path.substring(0,eix);
                 }
                 // The request path becomes a file path under the document root, and
                 // SendHeadAndBody(File) checks that it stays there.
                 path =panel.panelInterface.currentLocalPath
                    +System.getProperty("file.separator") +path;
                 SendHeadAndBody( new File ( path)  ) ;
              }
            close();
        } catch (Exception ex) {
              System.out.println(ex.toString());
        }
    }

    /**
     * Sends a body held in memory. A null sndBody gets a 404 page from ErrorHtml; otherwise a 200
     * header is typed by the path's suffix and sized from sndBody.
     */
    void  SendHeadAndBody(String path) throws Exception {
        String headString;
        if (sndBody == null ) {
          // sndBody 内部生成
          ErrorHtml eMsg = new ErrorHtml();
          eMsg.msg = " 『"+ path +"』 のファイルが見つからない可能性があります。";
           // 内部生成情報設定として代入
           eMsg.init(this);
           headString =eMsg.getHeadString("404 Not Found\r\n");
        } else { // end of sndBody
           headString = getHeaderString(path);
        }
        // The header is sent and flushed before the body bytes.
        sendData(headString);
        if (panel.chkサーバー応答情報.isSelected() ) {
            panel.textArea.append("HTTP HEAD:『\r\n" + headString + "』\r\n" ) ;
        }
        ostream.write(sndBody);
        if (panel.chkサーバー応答情報.isSelected() ) {
        panel.textArea.append("body部:『" + sndBody.length +"』byte送出\r\n" ) ;
    }
}
    /**
     * Serves a file from disk. A path that is not a regular file, such as a directory, or that
     * normalizes to outside the document root gets the 404 page instead.
     */
    void SendHeadAndBody(File file) throws Exception {
    	 String headString;
    	if ( ! file.isFile() || ! inRoot(file) ) {
            ErrorHtml eMsg = new ErrorHtml();
            eMsg.msg = " 『"+ file.getName() +"』 のファイルが見つからない可能性があります。";
            eMsg.init(this);
            headString =eMsg.getHeadString("404 Not Found\r\n");
            sendData(headString);
            if (panel.chkサーバー応答情報.isSelected() ) {
            	panel.textArea.append("HTTP HEAD:『\r\n" + headString + "』\r\n" ) ;
            }
            ostream.write(sndBody);
            if (panel.chkサーバー応答情報.isSelected() ) {
              panel.textArea.append("body部:『" + sndBody.length +"』byte送出\r\n" ) ;
            }
    	} else {
    	    // The content type comes from the path field, which run set to this same file's path.
    	    headString = getHeaderString(file);
           sendData(headString);
            if (panel.chkサーバー応答情報.isSelected() ) {
        	  panel.textArea.append("HTTP HEAD:『\r\n" + headString + "』\r\n" ) ;
            }
           FileInputStream fis = new FileInputStream(file);
           long total=0;
           int c ;
           try {
           // Copies one byte at a time and counts them only for the log line.
           while (( c=fis.read()) != -1 ) {
        	   ostream.write(c);
        	   total ++;
        }
           } finally {
          fis.close();
           }
            if (panel.chkサーバー応答情報.isSelected() ) {
      	  panel.textArea.append("body部:『" + total +"』byte送出\r\n" ) ;
           }
          }

    }


    /**
     * sndBody must be non-null here for Content-Length. Suffixes compare case-sensitively, so
     * "a.HTML" gets application/octet-stream, as does any unlisted suffix.
     */
    public String getHeaderString ( String path ) throws Exception {
        StringBuffer buf =new StringBuffer();

        buf.append("HTTP/1.1 200 OK\r\n" );
        buf.append("Server: My Test Server\r\n" );
        buf.append("Accept-Ranges: bytes\r\n" );
        buf.append("Content-Length: " + sndBody.length  +"\r\n" ) ;
        buf.append("Connection: close\r\n" ) ;

        if (path.endsWith( ".htm" ) ||  path.endsWith( ".html" ) )
        	buf.append("Content-Type: text/html\r\n" );
        else
          if (path.endsWith( ".txt" ) )
        	buf.append("Content-Type: text/plain\r\n" );
          else
            if (path.endsWith( ".xml" ) )
              buf.append("Content-Type: text/xml\r\n" );
            else
              if (path.endsWith( ".jar" ) )
              	buf.append("Content-Type: application/java-archive\r\n" );
                else
                  if (path.endsWith( ".zip" ) )
                    buf.append("Content-Type: application/zip\r\n" );
                  else
                    if (path.endsWith( ".gif" ) )
                      buf.append("Content-Type: image/gif\r\n" );
                    else
                      if (path.endsWith( ".png" ) )
                         buf.append("Content-Type: image/png\r\n" );
                      else
                        if (path.endsWith( ".jpg" ) )
                          buf.append("Content-Type: image/jpeg\r\n" );
                        else
                          if (path.endsWith( ".wav" ) )
                            buf.append("Content-Type: audio/wav\r\n" );
                          else
                            if (path.endsWith( ".mid" ) )
                              buf.append("Content-Type: audio/midi\r\n" );
                            else
                              if (path.endsWith( ".au" ) )
                                buf.append("Content-Type: audio/basic\r\n" );
                              else
                                if (path.endsWith( ".avi" ) )
                                  buf.append("Content-Type: video/x-msvideo\r\n" );
                                else
                            	  buf.append("Content-Type: application/octet-stream\r\n" );

        buf.append("\r\n" );
        return buf.toString();
    }

    public String getHeaderString (File file)  throws Exception {
        StringBuffer buf =new StringBuffer();

        buf.append("HTTP/1.1 200 OK\r\n" );
        buf.append("Server: My Test Server\r\n" );
        buf.append("Accept-Ranges: bytes\r\n" );
        // The length is read from the file on disk, while the content type below still comes from
        // the path field.
        buf.append("Content-Length: " + file.length()  +"\r\n" ) ;
        buf.append("Connection: close\r\n" ) ;

        if (path.endsWith( ".htm" ) ||  path.endsWith( ".html" ) )
        	buf.append("Content-Type: text/html\r\n" );
        else
          if (path.endsWith( ".txt" ) )
        	buf.append("Content-Type: text/plain\r\n" );
          else
            if (path.endsWith( ".xml" ) )
              buf.append("Content-Type: text/xml\r\n" );
            else
              if (path.endsWith( ".jar" ) )
              	buf.append("Content-Type: application/java-archive\r\n" );
                else
                  if (path.endsWith( ".zip" ) )
                    buf.append("Content-Type: application/zip\r\n" );
                  else
                    if (path.endsWith( ".gif" ) )
                      buf.append("Content-Type: image/gif\r\n" );
                    else
                      if (path.endsWith( ".png" ) )
                         buf.append("Content-Type: image/png\r\n" );
                      else
                        if (path.endsWith( ".jpg" ) )
                          buf.append("Content-Type: image/jpeg\r\n" );
                        else
                          if (path.endsWith( ".wav" ) )
                            buf.append("Content-Type: audio/wav\r\n" );
                          else
                            if (path.endsWith( ".mid" ) )
                              buf.append("Content-Type: audio/midi\r\n" );
                            else
                              if (path.endsWith( ".au" ) )
                                buf.append("Content-Type: audio/basic\r\n" );
                              else
                                if (path.endsWith( ".avi" ) )
                                  buf.append("Content-Type: video/x-msvideo\r\n" );
                                else
                            	  buf.append("Content-Type: application/octet-stream\r\n" );

        buf.append("\r\n" );
        return buf.toString();
    }
 	/**
 	 * Fills buffer until it ends with CRLF (true), the buffer is full (true, with the rest of the
 	 * line read on the next call), or the stream ends (false). bfers keeps the last two bytes and
 	 * starts as zeros on each call.
 	 */
 	public boolean read1() throws Exception {
    int c ;
    byte bfers[] = new byte[2] ;
    count      = 0 ;
    while ((count < buffer.length ) &&  (c = istream.read()) != -1) {
    	buffer[count++]  = (byte )c ;
        bfers[0] = bfers[1] ;
    	bfers[1] = (byte )c ;
    	if (crlf[0] == bfers[0] && crlf[1] == bfers[1] )
           return true ;
    	}
      // バッファが一杯の場合も続きを読む
      if ( count == buffer.length )
           return true ;
      return false ;
  }


  /**
   * Joins read1 chunks, decoded as Shift_JIS, until a chunk that starts with CRLF, which is the
   * blank line ending the headers; that blank line is included in the result. If the stream ends
   * first, the bytes from the last read1 call are not added.
   */
  public String readBlock() throws Exception {
 	    String tmp ;
 	    String rtn ="" ;
 	    while (read1()) {
          tmp  = new String( buffer,0,count,"Shift_JIS" ) ;
    	  rtn += tmp ;
 	      if (crlf[0] == buffer[0] && crlf[1] == buffer[1] )
 	    	break ;
 	    }
 	    return rtn ;

 }

  /**
   * The path runs from after the first '/' to the next space, so "GET /docs/a.html HTTP/1.1"
   * yields "docs/a.html". "GET / HTTP/1.1", or a block with no '/' or no space after it, yields
   * "index.html".
   */
  public static String getContentPath( String readblock ){
     String rtn = "index.html" ;
     int eix1=0 ;
     int eix2 = 0 ;
     if (( eix1 = readblock.indexOf('/') ) == -1 )
        return rtn ;
     if (( eix2 = readblock.indexOf(' ', eix1+1) ) == -1 )
        return rtn;
     if ( eix1 +1 == eix2 )
        return rtn ;
     rtn = readblock.substring(eix1+1, eix2) ;
     return rtn ;
 }
  /**
   * The header name is found case-insensitively, and its value runs to the next '\n'. trim removes
   * the spaces and the '\r', so "Content-Length: 42\r\n" gives 42. An absent or empty value gives
   * 0, and a non-numeric one throws NumberFormatException.
   */
  public static int getContentLength( String readblock) {
     String pre_string = "content-length:" ;
      int eix = readblock.toLowerCase().indexOf(pre_string);
      if ( eix == -1 )
         return 0 ;
      int eix_end = eix + pre_string.length();
     int eix1 = readblock.indexOf('\n',eix_end) ;
     if ( eix1 == -1 )
       return 0 ;
     if ( eix_end == eix1 )
       return 0 ;
    int length = Integer.parseInt( readblock.substring(eix_end,eix1).trim());
     System.out.println("+++Content-Length："+length) ;
     return length ;
 }

 // Content-Typeをとる。
 public static String getContentType( String readblock) {
     // Same lookup as getContentLength, but it returns the trimmed text, or "" when the header is
     // absent or empty.
     String rtn = "" ;
    String pre_string = "content-type:" ;
     int eix = readblock.toLowerCase().indexOf(pre_string);
     if ( eix == -1 )
        return rtn ;
     int eix_end = eix + pre_string.length();

    int eix1 = readblock.indexOf('\n',eix_end) ;
    if ( eix1 == -1 )
      return rtn ;
    if ( eix_end == eix1 )
      return rtn ;
    rtn = readblock.substring(eix_end,eix1).trim() ;
    System.out.println("+++Content_Type："+rtn) ;
    return rtn;

}

// 入出力関連

public void sendData(String data) throws Exception {
   // Flushing pushes the header out before the body is written directly to ostream.
   ostream.write(data.getBytes()) ;
   ostream.flush();
}


/**
 * Reads a file under the document root into memory. It returns null when the file does not exist,
 * which SendHeadAndBody(String) answers with a 404.
 */
public byte [] loadFile(String sGetPath) throws Exception {

    String path =
         panel.panelInterface.currentLocalPath
         +System.getProperty("file.separator") +sGetPath;
    File inf = new File(path);
    if ( ! inf.exists() )
        return null ;
    int fsize = (int )inf.length() ;
    byte[] frData = new byte[fsize] ;
    FileInputStream intmp = new FileInputStream(inf.getPath());
    intmp.read(frData);
    intmp.close();
    return frData ;
}



// ドキュメントルートの中のファイルか（".." で外へ出るパスは拒む）
boolean inRoot(File file) {
    // normalize folds "." and ".." segments first, and Path.startsWith compares whole name
    // elements, so both "root/../x" and "root2/x" fall outside "root".
    return file.toPath().normalize().startsWith(new File(panel.panelInterface.currentLocalPath).toPath().normalize());
}

// CGI のクラスはドキュメントルートに置いたもの（/pkg.Name.class なら pkg/Name.class）だけを読み込む
Class cgiClass(String name) throws Exception {
    // For "pkg.Name", pkg/Name.class must exist under the document root before anything is loaded;
    // otherwise ClassNotFoundException is thrown.
    File root = new File(panel.panelInterface.currentLocalPath);
    if ( ! new File(root, name.replace('.', '/') + ".class").isFile() )
        throw new ClassNotFoundException(name);
    if ( cgiLoader == null )
        cgiLoader = new URLClassLoader(new URL[] { root.toURI().toURL() }, getClass().getClassLoader());
    return Class.forName(name, true, cgiLoader);
}

/**
 * Closing the socket also closes ostream and istream.
 */
public void close() throws Exception {
    //Socketを閉じる
    socket.close();
}

} // end of class HttpServer
