/*
 * Shows a modal Swing dialog for picking a font family, style, size and text color, with a sample
 * label that previews the choice. Callers go through selectFont, which preselects the given font
 * in the three lists through setCurrentFont, applies the color and shows the dialog. Because the
 * dialog is modal, that call blocks until OK or Cancel. Each list change rebuilds a font from all
 * three selections in changeFont and puts it on the label. OK copies the label's font and color
 * into currentFont and currentColor, which getCurrentFont and getCurrentColor return afterwards;
 * Cancel leaves the values selectFont set.
 */
package belvibex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FontChooser extends JDialog {

	private Font currentFont;
	private Color currentColor = Color.black;

	private String normalFonts[] = { "Courier", "Dialog", "DialogInput", "Helvetica", "Monospaced", "Serif",
			"SansSerif" };
	/**
	 * The array the name list currently shows: either the very same object as normalFonts or the
	 * installed family list. setCurrentFont tells these apart by reference identity, not by
	 * content.
	 */
	private String fontNames[] = normalFonts;
	private String fontStyles[] = { "標準", "斜体", "太字", "太字 斜体" };
	/**
	 * Parallel to fontStyles, so style-list index i maps to fontStylesNumb[i]. BOLD + ITALIC gives
	 * 3, the same as OR-ing the two distinct bit flags.
	 */
	private int fontStylesNumb[] = { Font.PLAIN, Font.ITALIC, Font.BOLD, Font.BOLD + Font.ITALIC };
	private String fontSizeStr[] = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36",
			"48", "72" };
	/**
	 * Parallel to fontSizeStr, because changeFont indexes this array with the size list's selected
	 * index. Both arrays must keep the same length and order.
	 */
	private int fontSizeNumb[] = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72 };

	JPanel mainPanel = new JPanel();
	JPanel jPanelFont = new JPanel();
	JPanel jPanelFontName = new JPanel();
	JLabel jLabelFontName = new JLabel("フォント");
	JList<String> jListFontName = new JList<String>(fontNames);
	JScrollPane jScrFontName = new JScrollPane(jListFontName);
	JPanel jPanelFontStyle = new JPanel();
	JLabel jLabelStyle = new JLabel("スタイル");
	JList<String> jListFontStyle = new JList<String>(fontStyles);
	JScrollPane jScrFontStyle = new JScrollPane(jListFontStyle);
	JPanel jPanelFontSize = new JPanel();
	JLabel jLabelSize = new JLabel("サイズ");
	JList<String> jListFontSize = new JList<String>(fontSizeStr);
	JScrollPane jScrFontSize = new JScrollPane(jListFontSize);
	JPanel jPanelSample = new JPanel();
	JCheckBox jchkSystemFont = new JCheckBox("フォント取得");
	JButton jBtnColor = new JButton("色変更");
	JLabel jLabelSample = new JLabel("Aaあぁアァ亜宇");
	JPanel jPanelBtn = new JPanel();
	JButton jBtnCancel = new JButton("Cancel");
	JButton jBtnOK = new JButton("OK");

	public FontChooser(JFrame f) {
		super(f);
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the layout: the three lists side by side in the center, the sample row below them and
	 * the OK/Cancel buttons at the bottom. It then wires the listeners, packs, centers the dialog
	 * on screen and leaves it hidden until selectFont shows it.
	 */
	private void init() throws Exception {
		setResizable(false);
		// Modality makes setVisible(true) in selectFont block until a button hides the dialog, so
		// the caller can read the results straight after.
		setModal(true);
		getContentPane().setLayout(new BorderLayout());
		setTitle("フォント選択ダイアログ");

		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		GridLayout gridLayout = new GridLayout();
		gridLayout.setColumns(3);
		jPanelFont.setLayout(gridLayout);
		jPanelFont.add(jPanelFontName, null);
		jPanelFont.add(jPanelFontStyle, null);
		jPanelFont.add(jPanelFontSize, null);
		mainPanel.add(jPanelFont, BorderLayout.CENTER);

		jPanelFontName.setLayout(new BorderLayout());
		jLabelFontName.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelFontName.setHorizontalTextPosition(SwingConstants.CENTER);
		// Replaces the list and scroll pane built by the field initializers. Only these new
		// instances are added to the panel and get the selection listener.
		jListFontName = new JList<String>(fontNames);
		jScrFontName = new JScrollPane(jListFontName);
		jScrFontName.setBorder(BorderFactory.createLoweredBevelBorder());
		jListFontName.setBackground(Color.lightGray);
		jListFontName.setVisibleRowCount(6);
		jPanelFontName.add(jLabelFontName, BorderLayout.NORTH);
		jPanelFontName.add(jScrFontName, BorderLayout.CENTER);
		jListFontName.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListFontName.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				nameList_valueChanged(e);
			}
		});

		jPanelFontStyle.setLayout(new BorderLayout());
		jLabelStyle.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelStyle.setHorizontalTextPosition(SwingConstants.CENTER);
		jListFontStyle.setBackground(Color.lightGray);
		jListFontStyle.setVisibleRowCount(6);
		jScrFontStyle.setBorder(BorderFactory.createLoweredBevelBorder());
		jPanelFontStyle.add(jScrFontStyle, BorderLayout.CENTER);
		jPanelFontStyle.add(jLabelStyle, BorderLayout.NORTH);
		jListFontStyle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListFontStyle.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				styleList_valueChanged(e);
			}
		});

		jPanelFontSize.setLayout(new BorderLayout());
		jLabelSize.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelSize.setHorizontalTextPosition(SwingConstants.CENTER);
		jListFontSize.setBackground(Color.lightGray);
		jListFontSize.setVisibleRowCount(6);
		jScrFontSize.setBorder(BorderFactory.createLoweredBevelBorder());
		jPanelFontSize.add(jScrFontSize, BorderLayout.CENTER);
		jPanelFontSize.add(jLabelSize, BorderLayout.NORTH);
		jListFontSize.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListFontSize.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				sizeList_valueChanged(e);
			}
		});

		mainPanel.add(jPanelSample, BorderLayout.SOUTH);
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(jchkSystemFont, BorderLayout.NORTH);
			panel.add(jBtnColor, BorderLayout.CENTER);
			jPanelSample.add(panel, null);
		}
		jPanelSample.add(jLabelSample, null);
		jLabelSample.setBorder(BorderFactory.createLineBorder(Color.black));
		jLabelSample.setBackground(Color.white);
		jLabelSample.setFont(new Font("Dialog", Font.PLAIN, 20));
		jLabelSample.setForeground(currentColor);
		jLabelSample.setPreferredSize(new Dimension(250, 50));
		jLabelSample.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelSample.setHorizontalTextPosition(SwingConstants.CENTER);
		jBtnColor.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				colorBtn_actionPerformed(e);
			}
		});
		// Toggling swaps the name list between the fixed names and the installed families.
		// Replacing the list data drops the current name selection.
		jchkSystemFont.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println(jchkSystemFont.isSelected());
				if (jchkSystemFont.isSelected()) {
					fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
				} else {
					fontNames = normalFonts;
				}
				jListFontName.setListData(fontNames);
			}
		});

		getContentPane().add(jPanelBtn, BorderLayout.SOUTH);
		jPanelBtn.add(jBtnOK, null);
		jPanelBtn.add(jBtnCancel, null);
		jBtnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelBtn_actionPerformed(e);
			}
		});

		jBtnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okBtn_actionPerformed(e);
			}
		});
		pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog on the screen; for example, a 1920x1080 screen and a 500x300 dialog
		// give location (710, 390).
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
		setVisible(false);
	}

	/**
	 * Takes the font and color from the sample label rather than from the lists, so whatever was
	 * last previewed is what gets committed.
	 */
	void okBtn_actionPerformed(ActionEvent e) {
		currentFont = jLabelSample.getFont();
		currentColor = jLabelSample.getForeground();
		dispose();
		setVisible(false);
	}

	void cancelBtn_actionPerformed(ActionEvent e) {
		dispose();
		setVisible(false);
	}

	/**
	 * Looks up the font's name in the list currently shown; if it is not there, it switches to the
	 * other list and tries again. Style and size are selected only on an exact match: a size of 13
	 * matches no entry, so the size list keeps its prior selection.
	 */
	public void setCurrentFont(Font f) {
		currentFont = f;
		int i = 0;

		// フォント指定
		for (i = 0; i < fontNames.length; i++) {
			if (f.getName().equals(fontNames[i])) {
				break;
			}
		}
		if (i < fontNames.length) {
			jListFontName.setSelectedIndex(i);
			jListFontName.ensureIndexIsVisible(i);
		} else {
			if (fontNames == normalFonts) {
				fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			} else {
				fontNames = normalFonts;
			}
			int j = 0;
			for (j = 0; j < fontNames.length; j++) {
				if (f.getName().equals(fontNames[j])) {
					break;
				}
			}
			if (j < fontNames.length) {
				jListFontName.setListData(fontNames);
				// Keeps the checkbox in step with the list now shown. A programmatic setSelected
				// does not fire the checkbox's action listener, so the list is not reloaded a
				// second time.
				jchkSystemFont.setSelected(fontNames != normalFonts);
				jListFontName.setSelectedIndex(j);
				jListFontName.ensureIndexIsVisible(j);
			}			
		}

		// スタイル指定
		for (i = 0; i < fontStylesNumb.length; i++) {
			// Compares the style exactly; PLAIN, ITALIC, BOLD and BOLD+ITALIC (0 to 3) are all
			// listed.
			if (f.getStyle() == fontStylesNumb[i]) {
				break;
			}
		}
		if (i < fontStylesNumb.length) {
			jListFontStyle.setSelectedIndex(i);
			jListFontStyle.ensureIndexIsVisible(i);
		}

		// サイズ指定
		for (i = 0; i < fontSizeNumb.length; i++) {
			if (f.getSize() == fontSizeNumb[i]) {
				break;
			}
		}
		if (i < fontSizeNumb.length) {
			jListFontSize.setSelectedIndex(i);
			jListFontSize.ensureIndexIsVisible(i);
		}

		// Sets the label directly because the selection events above may have built a font from a
		// partial selection or left the label unchanged.
		jLabelSample.setFont(f);
	}

	public Font getCurrentFont() {
		return currentFont;
	}

	public void setFontColor(Color c) {
		currentColor = c;
		jLabelSample.setForeground(c);
	}

	public Color getCurrentColor() {
		return currentColor;
	}

	/**
	 * If any list has no selection, its index is -1, and the array access or the constructor
	 * throws. The exception is swallowed and null is returned, and callers then keep the previous
	 * font. For example, "Serif" with style index 2 and size index 4 gives Font("Serif", BOLD,
	 * 12).
	 */
	private Font changeFont() {
		System.gc();
		Font tmp = null;
		String font = jListFontName.getSelectedValue();
		int style = jListFontStyle.getSelectedIndex();
		int size = jListFontSize.getSelectedIndex();
		try {
			tmp = new Font(font, fontStylesNumb[style], fontSizeNumb[size]);
		} catch (Exception e) {
		}
		return tmp;
	}

	/**
	 * The three list handlers are identical, since each change rebuilds the font from all three
	 * current selections.
	 */
	void nameList_valueChanged(ListSelectionEvent e) {
		Font tmp = changeFont();
		if (tmp != null) {
			jLabelSample.setFont(tmp);
		}
	}

	void styleList_valueChanged(ListSelectionEvent e) {
		Font tmp = changeFont();
		if (tmp != null) {
			jLabelSample.setFont(tmp);
		}
	}

	void sizeList_valueChanged(ListSelectionEvent e) {
		Font tmp = changeFont();
		if (tmp != null) {
			jLabelSample.setFont(tmp);
		}
	}

	void colorBtn_actionPerformed(ActionEvent e) {
		// showDialog returns null when the color chooser is cancelled. A chosen color only
		// recolors the sample label and is committed to currentColor only on OK.
		Color c = JColorChooser.showDialog(this, "文字色変更", jLabelSample.getForeground());
		if (c != null) {
			jLabelSample.setForeground(c);
		}
	}

	/**
	 * Substitutes Monospaced plain 12 for a null font and black for a null color, then shows the
	 * dialog. The call returns only after OK or Cancel because the dialog is modal.
	 */
	void selectFont(Font font, Color color) {
		if (font == null) {
			font = new Font("Monospaced", Font.PLAIN, 12);
		}
		if (color == null) {
			color = Color.BLACK;
		}
		setCurrentFont(font);
		setFontColor(color);
		setVisible(true);
	}

	/**
	 * Demonstrates the blocking flow with no owner frame: the print lines run only after the
	 * dialog closes and report the committed or preset values.
	 */
	public static void main(String[] args) {
		FontChooser dlg = new FontChooser(null);
		dlg.selectFont(new Font("Monospaced", Font.PLAIN, 16), Color.BLUE);
		System.out.println("フォント確認：" + dlg.getCurrentFont());
		System.out.println("色確認：" + dlg.getCurrentColor());
	}

}
