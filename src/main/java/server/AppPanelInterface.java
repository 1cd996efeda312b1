/*
 * Methods for a component that builds or returns an AWT container, supplies a menu string, sets up
 * a menu bar and takes a start path.
 */
package server;

import java.awt.Container;

import javax.swing.JMenuBar;

public interface AppPanelInterface {
	Container  getNewContainer(Container con);
       Container  getContainer();
       
       String getMenuString();
       
       void   setMenu(JMenuBar menuBar); 
	boolean initSetStartPath(String str);
}
