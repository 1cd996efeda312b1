/*
 * Hosts one FileEditPanel in a window and ties the window's life to the panel's tabs. Both
 * constructors register the frame as the static TextEditComponent.fileEditFrame and listen to
 * their own window events. The second constructor also opens the given node's file in a first tab
 * and points the shared open dialog at the configured root path.
 */
package belvibex;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class FileEditFrame extends JFrame implements WindowListener {
	static final long serialVersionUID=21L;
	FileEditPanel fileEditPanel;
	SearchFileFrame searchFileFrame;

	FileEditFrame(){
		fileEditPanel=new FileEditPanel();
		TextEditComponent.fileEditFrame=this;
		initFrame(null);
		searchFileFrame=null;
		this.addWindowListener(this);
	}
	
	public FileEditFrame(SearchFileFrame pfs,FileTreeNode node){
		fileEditPanel=new FileEditPanel();
		TextEditComponent.fileEditFrame=this;
		initFrame(node.fullName);
		searchFileFrame=pfs;
		this.addWindowListener(this);
		if(XmlParameter.currentRootPath!=null){
			FileEditPanel.openChooser.setCurrentDirectory(new File(XmlParameter.currentRootPath));
		}
	}
	
	public void initFrame(String fullName){
		
		// Closing is left entirely to windowClosing, so a cancelled save prompt can keep the
		// window open.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.getContentPane().add(fileEditPanel,BorderLayout.CENTER);
		if(fullName!=null){
			addEditTab(fullName,null);
		}
		this.pack();
		this.setVisible(true);
		this.setTitle("Viewer "+HtmlEditor.version);
	}
	
	public void addEditTab(String fullName,Charset charset){
		FileEditPanel.addEditTab(fullName,charset);
		
	}

	public void windowActivated(WindowEvent arg0) {}

	public void windowClosed(WindowEvent arg0) {
		if(searchFileFrame!=null){
			// Clears the search frame's back-reference and the static file map, so the next panel
			// starts with an empty map.
			searchFileFrame.panel.fileEditFrame=null;
		}
		FileEditPanel.fileMap=null;
		System.gc();
	}

	public void windowClosing(WindowEvent arg0) {
		// If any tab's prompt is cancelled, the window stays open, while tabs that were answered
		// are already closed.
		if(!fileEditPanel.closeTabAll()){
			return;
		}
		dispose();
	}

	public void windowDeactivated(WindowEvent arg0) {}

	public void windowDeiconified(WindowEvent arg0) {}

	public void windowIconified(WindowEvent arg0) {}

	public void windowOpened(WindowEvent arg0) {}
}
