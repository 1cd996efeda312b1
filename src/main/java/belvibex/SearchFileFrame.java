/*
 * Opens a window holding a SearchFilePanel, which receives this frame as its owning frame.
 */
package belvibex;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class SearchFileFrame extends JFrame {
  SearchFilePanel panel = new SearchFilePanel(this);
  public SearchFileFrame(){
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      getContentPane().add(panel,BorderLayout.CENTER);
      pack();
      setVisible(true);
    }
}
