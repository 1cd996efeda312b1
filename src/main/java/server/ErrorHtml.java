/*
 * Builds a small HTML error page around msg and hands its bytes to an HttpServer as the response
 * body, and builds a matching header. Callers set msg, call init with the server, then take the
 * header from getHeadString, as the 404 paths in HttpServer do.
 */
package server;

class ErrorHtml {
   String msg ="Error" ;
   /**
    * Created by init; setHtmlBody called before init would find this null.
    */
   StringBuffer sndMsg ;
   HttpServer serverInf ;

   public ErrorHtml() {
   }

   /**
    * Called from init, so msg must already be set.
    */
   public  void setHtmlBody(){
       sndMsg.append( msg );
   }

   /**
    * status must carry its own CRLF, for example "404 Not Found\r\n", because nothing is added
    * after it. No Content-Length is sent; with Connection: close the client reads the body until
    * the socket closes.
    */
   public String getHeadString (String status)  {
	   StringBuffer buf = new StringBuffer();

	   buf.append("HTTP/1.0 "+status ) ;  // 応答コード
	   buf.append("Server: My Test Server\r\n" );
	   buf.append("Accept-Ranges: bytes\r\n" );
	   buf.append("Connection: close\r\n" ) ;
	   buf.append("Content-Type: text/html\r\n" );

	   buf.append("\r\n" );

	   return buf.toString();
   }



   public  void init ( Object pServer) {

    serverInf = (HttpServer)pServer ;

    sndMsg   = new StringBuffer("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
    sndMsg.append("<html>\n" );
    sndMsg.append("<head>\n" );
    sndMsg.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">\n" );
    sndMsg.append("</head>\n" );
    sndMsg.append("<body bgcolor=\"lightblue\" text=\"black\" Link=\"navy\" vLink=\"navy\">\n" );
    setHtmlBody();
    sndMsg.append("</body>\n" );
    sndMsg.append("</html>" );

    // Replacing the server's sndBody is how the page reaches the client: the caller writes sndBody
    // right after the header.
    serverInf.sndBody = sndMsg.toString().getBytes() ;

   }


} // Class ErrorHtml
