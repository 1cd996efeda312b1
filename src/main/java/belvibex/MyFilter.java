/*
 * Filters file chooser entries: directories always pass, and files pass only when the text after
 * their last dot matches one of the listed extensions, ignoring case.
 */
package belvibex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// ファイルチューザー用フィルター：フォルダと指定拡張子のファイルを表示する
class MyFilter extends FileFilter {
	String description;
	String[] extensions;

	public MyFilter(String description, String[] extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName();
		int idx = name.lastIndexOf('.');
		if (idx == -1) {
			return false;
		}
		// For "a.tar.GZ" this gives "GZ", which matches "gz"; a name ending in a dot gives an
		// empty string.
		String ext = name.substring(idx + 1);
		for (int i = 0; i < extensions.length; i++) {
			if (extensions[i].equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
