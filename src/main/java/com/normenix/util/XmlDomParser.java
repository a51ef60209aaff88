/*
 * Loads an XML file located through ResourceFile into a DOM Document and reads element text from
 * it. getDocument returns null when no file is found. Both getElementData methods return null when
 * the element or its text is absent, and the tag-name form hands the first matching element to the
 * single-element form.
 */
package com.normenix.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDomParser {
  
  public static Document getDocument(String fileName) throws Exception {
    Document retVal = null;
    
    File file = ResourceFile.getFile(fileName);
    if (file != null) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // external entities are not resolved
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Features are set on the factory before newDocumentBuilder is called, because the builder
      // takes its settings from the factory when it is created.
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      DocumentBuilder db = dbf.newDocumentBuilder();
    
      retVal = db.parse(file);
    }
    
    return retVal;
  }
  
  public static String getElementData(Element element, String tagName) {
    String retVal = null;
    
    // getElementsByTagName searches all descendants in document order, so the first match may be
    // nested at any depth, not only a direct child.
    NodeList nodeList = element.getElementsByTagName(tagName);
    if (nodeList != null && nodeList.getLength() != 0) {
      retVal = XmlDomParser.getElementData((Element)nodeList.item(0));
    }
    
    return retVal;
  }
  
  public static String getElementData(Element element) {
    String retVal = null;
    
    if (element != null) {
      Node child = element.getFirstChild();
    
      if (child != null) {
        // Only the first child is read. An element whose first child is another element gives
        // null, and text split across several nodes returns just the first node's data.
        if (child instanceof CharacterData) {
          CharacterData characterData = (CharacterData)child;
          retVal = characterData.getData();
        }
      }
    }
    
    return retVal;
  }
  
}
