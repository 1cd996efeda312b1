package belvibex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

//===============ファイルツリー======================================================
class TreeFileView  extends JTree {
  /**
   * A JTree that shows a directory's files and subdirectories. Nodes are built by
   * setRootDirectory, and lst collects them.
   */
  static final long serialVersionUID = 2L ;
  DefaultTreeModel treeModel ;

	 public TreeFileView() {
	   super() ;
	   treeModel =(DefaultTreeModel) this.getModel();
	   
	 }

	ArrayList<FileTreeNode> lst = new ArrayList<FileTreeNode>();

	/**
	 * Builds the node for rfiles recursively and appends each child node it adds to lst. Returns
	 * null only when rfiles cannot be listed, so an empty directory still gives a node with no
	 * children.
	 */
	public static  FileTreeNode  getFileNode(File rfiles,ArrayList<FileTreeNode> lst) {
	     FileTreeNode retnode= null ;
        FileTreeNode add_node = null ;

         File [] files = rfiles.listFiles();
         if ( files == null )
           return  null ;
         // Directories sort before files, then names compare ignoring case, so directory "b" comes
         // before "A.txt".
         Arrays.sort(files,new Comparator <File>() {
          public int compare(File o1, File o2) {
            if(o1.isDirectory() && !o2.isDirectory()) {
              return -1;
            }
            if(!o1.isDirectory() && o2.isDirectory()) {
              return 1;
            }
           return o1.getName().compareToIgnoreCase(o2.getName());
         }
         });
         for (int i =0 ;i < files.length;i++ ) {
           if ( files[i].isDirectory() ) {
             add_node = getFileNode(files[i],lst) ;
           }
           else {
             add_node = new FileTreeNode(files[i]) ;  //ファイル
           } 
           // retnode is created on the first non-null child, so an unlistable subdirectory is
           // skipped instead of ending the walk.
           if (  add_node != null && retnode == null )
             retnode = new FileTreeNode(rfiles);
            if (  add_node != null ) {
              retnode.add(add_node);
              lst.add(add_node) ;
            }
         }
	     if ( retnode == null )
	       retnode = new FileTreeNode(rfiles) ;
         return retnode ;
	 }


	 /**
	  * Top-level directory nodes are not put in lst; only their contents and top-level files are.
	  */
	 public  void setRootDirectory(String rdir ) { // ルートディレクトリ を設定して、ノードを展開する
	   File rfiles = new File(rdir);    //オブジェクトフォルダ

	   DefaultMutableTreeNode root = (DefaultMutableTreeNode )treeModel.getRoot();
	   root.setUserObject(rfiles.getName());
	   root.removeAllChildren();
	   lst.clear() ;
       File [] files = rfiles.listFiles(); //File class の ファイル一覧取得

      // reload still runs, so the view drops the old children even when the new root cannot be
      // listed.
      if ( files == null ) {
        treeModel.reload();
        return ;
      }
	   Arrays.sort(files,new Comparator <File>() {
	   public int compare(File o1, File o2) {
	     if(o1.isDirectory() && !o2.isDirectory()) {
	       return -1;
	     }
	     if(!o1.isDirectory() && o2.isDirectory()) {
	       return 1;
	     }
	    return o1.getName().compareToIgnoreCase(o2.getName());
	     }
	   });   // フォルダ優先、名前順にソート
	   for (int i = 0;i < files.length;i++ ) {
	     if (files[i].isDirectory() ) {
	        FileTreeNode dir_node = getFileNode(files[i],lst) ; // 個別サブフォルダノード
	        if ( dir_node != null )
	          root.add(dir_node);
	     } else {
	         FileTreeNode file_node = new FileTreeNode(files[i]);  // ファイルノード追加
	         root.add(file_node);
	         lst.add(file_node) ;
	     }
	   }
	   treeModel.reload();
	 }
}
