/*
 * Tree node for one file that keeps its display name and absolute path; directories are never
 * leaves, so they stay expandable.
 */
package belvibex;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

class FileTreeNode extends DefaultMutableTreeNode{
	static final long serialVersionUID=101L;
	String name;
	String fullName;
	boolean directoryFlag;

	public FileTreeNode(File file){
		name = file.getName();
		fullName = file.getAbsolutePath();
		directoryFlag=file.isDirectory();
	}
	public String toString() {
		return name;
	}

	public boolean isLeaf() {
		return !directoryFlag;
	}
}
