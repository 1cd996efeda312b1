/*
 * Parses a URL-encoded form string such as "a=1&b=x%41" into a Hashtable, decoding each value as
 * Shift_JIS; main runs it on one sample pair.
 */
package server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

class Encode {
  public Encode() {
  }

  public static void separate(Hashtable lst,String str ) 
              throws UnsupportedEncodingException {
    // This decoded copy is only printed. The split below works on the raw str, so an encoded '&'
    // or '=' inside a value cannot break a pair apart.
    String decoded = URLDecoder.decode(str,"Shift_JIS");
    System.out.println("+++チェックform data:"+decoded);

    String recStr = null;
    int    eix_sep  = 0 ;
    int    eix        = 0 ;

    String middle = null;
    recStr = str;
    while ( recStr != null && !recStr.equals("") ) { // POSTデータ（チェック項目の取り出し）
         // A result of 0 also counts as no separator, so a string starting with '&' is taken whole
         // as one item.
         if ( (eix_sep = recStr.indexOf("&",0)) <= 0) {
             middle = recStr;  //ミドル文字列
             recStr = null ;
         }
         else {
           middle = recStr.substring(0,eix_sep);
           recStr = recStr.substring(eix_sep+1);
         }

           // '='とURLDecode（左辺＝右辺で分割）
         if ( ( eix      = middle.indexOf("=",0) ) == -1) {
              // Items without '=' are stored under the key "error", and a later one replaces an
              // earlier one.
              lst.put("error", middle);
              continue ;
        }
        // Only the value is URL-decoded; the key is stored as it arrived, so "a%20b=1" goes in
        // under "a%20b". A repeated key keeps its last value.
        lst.put( middle.substring(0,eix),
       		  URLDecoder.decode(
       	              middle.substring(eix+1),"Shift_JIS"
       		  )
       	  );
    }

  }

  public static void main(String[] args) {
    Hashtable  tbl = new Hashtable();
    String str = "%5C%22no%5C%22=4" ;
    try {
      separate(tbl,str);
    System.out.println(str);
    String s = (String )tbl.get("no");
          System.out.println(s);
    }catch (Exception e) {
          System.out.println(e.toString());
    }

  }

} //end of class Encode
