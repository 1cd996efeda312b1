/*
 * Starts the editor. It applies an optional font size from the first argument. Past a fixed time
 * limit, it opens a web page and shows an expiry dialog. It then loads the XML settings and
 * default charset and opens the file search window.
 */
package belvibex;

import java.nio.charset.Charset;
import java.util.Calendar;

import javax.swing.JOptionPane;

public class FileEditTool {
	public static String version = "HtmlEditTool ver 2.2";

	static final long serialVersionUID=11L;

	public static void main(String[] args) {
		if(args.length>=1){
			try{
				// A non-numeric argument is ignored, which keeps the existing size.
				TextEditComponent.staticFontSize=Integer.parseInt(args[0]);
			}catch(Exception e){}
		}
		Calendar now=Calendar.getInstance();
		Calendar limit=Calendar.getInstance();
		limit.set(2025,3,30);
		if(now.after(limit)){
			FileEditPanel.showBrowser("http://editor-help.example/up/htmledittool.htm");
			try {
				Thread.sleep(5000);
			} catch (Exception e) {}
			JOptionPane.showMessageDialog(null, 
					"期限切れです。再び、\n"+
					"http://editor-help.example/up/htmledittool.htm\n"+
					"からダウンロードしてください。",
					"HtmlEditTool.jarの有効期限が切れました。",JOptionPane.OK_OPTION);
		}
		try{
			XmlParameter.getXml();
			if(XmlParameter.defaultCharset!=null){
				TextEditComponent.appDefaultCharset = Charset.forName(XmlParameter.defaultCharset);
			}
		}catch(Exception ex){}
		
		new SearchFileFrame();
		
		HtmlEditor.m_属性変更flag=true;
		
	}

}
