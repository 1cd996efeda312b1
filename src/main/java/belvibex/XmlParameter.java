/*
 * Loads settings from HtmlEditTool.xml in the working directory into static fields. Each param
 * element under the root supplies an id and a value, and each recognised id fills its matching
 * field. Callers must run getXml before reading the fields; until then, and for any id absent from
 * the file, a field stays null. Unrecognised ids are printed but otherwise ignored.
 */
package belvibex;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XmlParameter {
	/**
	 * Each field holds the value of the param whose id is tested in getXml, or null if getXml has
	 * not run or the file had no such id.
	 */
	static String currentRootPath = null;
	static String defaultCharset  = null;
	static String destination = null;
	static String user  = null;
	static String password  = null;
	static String dir_attrib  = null;
	static String file_attrib  = null;
	
	static boolean getXml() {
		try {
		 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 // 外部エンティティを読み込まない
		 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 // The external DTD is not fetched either, so a DOCTYPE pointing elsewhere does not make
		 // parsing read anything beyond this file.
		 factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		 factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = builder.parse(new File("HtmlEditTool.xml"));
		Element   root = doc.getDocumentElement();
		NodeList  param = root.getElementsByTagName("param");

	  // getElementsByTagName returns all descendants in document order, so nested param elements
	  // count too, and a later duplicate id overwrites an earlier one.
	  for(int i=0;i<param.getLength();i++){
		Element elm = (Element)param.item(i);
		// A missing attribute comes back as an empty string, which matches none of the ids below.
		String  id   = elm.getAttribute("id");
        String  value= elm.getAttribute("value");
  	    System.out.println("\t\tid:"+id+",value:"+value);
		if(id.equals("current-root-path")){
			currentRootPath= value;
		}else if(id.equals("defualt-charset")){
			defaultCharset= value;
		}else if(id.equals("destination")){
			destination= value;
		}else if(id.equals("user")){
			user= value;
		}else if(id.equals("password")){
			password= value;
		}else if(id.equals("dir-attrib")){
			dir_attrib= value;
		}else if(id.equals("file-attrib")){
			file_attrib= value;
		}
	  }
	  return true;
		}catch(Exception e){
		  System.out.println(e.toString());
		  return false;
		}
	}
}
