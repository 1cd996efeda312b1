/*
 * Shows a small modeless dialog for jumping to a line: the number typed in the combo box is parsed
 * and passed to TextEditComponent.setLineCaret, either by the move button or by releasing Enter in
 * the combo.
 */
package belvibex;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

// Swing の JDialog からの派生クラス
class SetCaretDialog extends JDialog implements ActionListener{
  public TextEditComponent edit;
  public JLabel jlabel = new JLabel("行番号→");
  public JComboEditBox jComboBox=new JComboEditBox(){ // EnterKeyリスナー
    public void keyReleased(KeyEvent e){
      if(e.getKeyCode() == KeyEvent.VK_ENTER) SetCaretDialog.this.setLine();
    }
  };
  public JButton btnGoLine=new JButton("移動");
  public JButton btnClose=new JButton("閉じる");

  public SetCaretDialog(TextEditComponent be){ // コンストラクタ
    super(TextEditComponent.fileEditFrame);
    this.edit = be;
    setTitle("移動行番号指定ダイアログ");
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    getContentPane().setPreferredSize(new Dimension(190,100));
    setResizable(false);

    // Absolute positions inside the 190 by 100 content area set above.
    setLayout(null);
    add(jlabel);add(jComboBox); add(btnGoLine);add(btnClose);
    jlabel.setBounds(10,15,80,30);
    jComboBox.setBounds(80,15,90,30);
    btnGoLine.setBounds(10,55,60,30);
    btnClose.setBounds(80,55,90,30);

    pack();
    // A JDialog built with only an owner is modeless, so setVisible returns at once and the
    // listeners are attached afterwards.
    setVisible(true);
    btnGoLine.addActionListener(this);
    btnClose.addActionListener(this);
  }

  /**
   * Non-numeric input such as 12a throws NumberFormatException, which is printed, and neither the
   * history nor the caret changes; a valid number goes to the front of the history before the
   * caret moves.
   */
  public void setLine(){
    String selectedString = jComboBox.textField.getText();
    try{
      int n = Integer.parseInt(selectedString);
      System.out.println(n);
      jComboBox.insertItemAt(selectedString, 0);
      edit.setLineCaret(n);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  public void actionPerformed(ActionEvent e){ // ボタン処理
    JButton button=(JButton)e.getSource();
    if(button == btnGoLine){
      setLine();
      return;
    }
    if(button == btnClose){
      // Hidden rather than disposed, matching HIDE_ON_CLOSE, so the same dialog can be shown
      // again.
      setVisible(false);
      return;
    }
  }
}
