/*
 * Static helpers over byte arrays: find a byte pattern or a single byte, copy a prefix into a new
 * array, and copy a run between arrays. No method checks bounds itself, so out-of-range indexes
 * throw ArrayIndexOutOfBoundsException.
 */
package server;

public class ByteArrayUtil {

/**
 * Tries each start from ix up to the last position where dest still fits, and returns the first
 * full match or -1. For example, rsrc {1,2,3,2,3}, ix 0 and dest {2,3} give 1, and an empty dest
 * matches at ix.
 */
public static int search(byte []rsrc,int ix,byte[] dest) {
   int moji =0 ;
   while (ix <= rsrc.length-dest.length) {
      int ix2 = ix;
      moji=0 ;
      while (moji < dest.length &&
        rsrc[ix2] == dest[moji] ) {
          moji++;
          ix2++;
      }
      if ( moji == dest.length )
         return ix ;
      ix++;
   }
   return -1 ;
}
/**
 * Scans the half-open range [ix, ix2) for c, so ix2 itself is never examined.
 */
public static int search(  byte []rsrc,int ix,int ix2,byte c) {
   int cix =ix ;
    while ( cix < ix2 ) {
      if ( rsrc[cix] == c )
          return cix ;
      cix ++ ;
     }
     return -1 ;
}

/**
 * len must not exceed rsrc.length.
 */
public static byte[] getNewBytes(byte [] rsrc,int len ) {
	byte [] rbuf = new byte[len];
	int ic =0 ;
	while ( ic < len ) {
	 rbuf[ic] = rsrc[ic];
	 ic++ ;
	}
	return rbuf ;
}
public  static void copy(byte[] dest,int dfrom, byte[] rsrc,int sfrom,int cnt) {
    while ( cnt-- > 0 ) {
       dest[dfrom++] = rsrc[sfrom++] ;
    }
}


}
