/*
 * Editable combo box that keeps item texts unique: inserting a text already present removes the
 * old entry first, then selects index 0. Key events from the editor's text field reach empty
 * listener methods.
 */
package belvibex;

import javax.swing.JComboBox;

class JComboEditBox extends JComboBox implements java.awt.event.KeyListener {

	static final long serialVersionUID = 100001 ;
	javax.swing.JTextField textField;

	class MyComboBoxEditor extends javax.swing.plaf.basic.BasicComboBoxEditor {
		MyComboBoxEditor() {
			// Runs at new MyComboBoxEditor(), so textField is set before addKeyListener uses it.
			textField = editor;
		}
	}

	public JComboEditBox() {
		setEditor ( new MyComboBoxEditor() );
		setEditable ( true );
		textField.addKeyListener ( this );
	}

	public void keyPressed ( java.awt.event.KeyEvent keyevent ) {
	}

	public void keyReleased ( java.awt.event.KeyEvent keyevent ) {
	}

	public void keyTyped ( java.awt.event.KeyEvent keyevent ) {
	}

	// 同じ文字列の項目があれば取り除いてから挿入する
	public void insertItemAt ( Object aObject, int index ) {
		int icount = getItemCount();
		for ( int i = 0; i < icount; i++ ) {
			if ( getItemAt ( i ).toString().equals ( aObject.toString() ) ) {
				removeItemAt ( i );
				break;
			}
		}
		super.insertItemAt ( aObject, index );
		setSelectedIndex ( 0 );
	}
}
