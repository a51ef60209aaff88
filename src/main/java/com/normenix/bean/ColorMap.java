package com.normenix.bean;

import com.normenix.util.Reloadable;
import com.normenix.util.XmlDomParser;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ColorMap maps issue field values to colors and images read from an XML
 * document.
 */
public class ColorMap extends Reloadable {
	
	private HashMap colors; //(field id) -> (criteria value -> color)
	private HashMap images; //(field id) -> (criteria value -> image)
	
	private String[] keys; //field ids in document order
	
	private static final ColorMap instance = new ColorMap(); //singleton pattern
	
	/**
	 * Private to enforce singleton pattern.
	 *
	 */
	private ColorMap() {
		init();
	}
	
	/**
	 * Resets the data
	 */
	protected void init() {
		if (colors != null) {
			colors.clear();
		}
		if (images != null) {
			images.clear();
		}
		keys = null;
		
		Document doc = null;
		try {
			doc = XmlDomParser.getDocument("colormap.xml");
			if (doc == null) {
				return; //no xml document
			}
			NodeList entryList = doc.getElementsByTagName("entry");
			if (entryList == null) {
				return;	//there are no color maps
			}
			ArrayList keyList = null;
			
			//read in color maps and fill colors and images tables
			Element entryEl = null;
			String colorID = null;
			String key = null;
			String color = null;
			String image = null;
			boolean hasColor = false;
			boolean hasImage = false;
			
			for (int i = 0; i < entryList.getLength(); i++) {
				entryEl = (Element)entryList.item(i);
				
				colorID = entryEl.getAttribute("field");
				
				if (colorID == null || colorID.length() <= 1) { //must be at least two chars to be valid
					continue; //skip invalid entries
				}
				
				key = trimToNull(XmlDomParser.getElementData(entryEl, "value"));
				color = trimToNull(XmlDomParser.getElementData(entryEl, "color"));
				image = trimToNull(XmlDomParser.getElementData(entryEl, "image"));
				hasColor = (color != null && color.length() > 1);
				hasImage = (image != null && image.length() > 1);
	
				if (!hasColor && !hasImage) {
					continue; //skip invalid entries
				}
				
				if (keyList == null) {
					keyList = new ArrayList();
				}
				if (!keyList.contains(colorID)) {
					keyList.add(colorID);
				}
				
				if (hasColor) {
					if (colors == null) {
						colors = new HashMap();
					}
				}
				if (hasImage) {
					if (images == null) {
						images = new HashMap();
					}
				}
				//an entry with a color does not store its image
				if (hasColor) {
					putEntry(colors, colorID, key, color);
				} else if (hasImage) {
					putEntry(images, colorID, key, image);	
				}
			}
			
			if (keyList == null) {
				return; //no valid entries
			}
			if (!keyList.isEmpty()) {
				keys = (String[])keyList.toArray(new String[0]);
			}
		} catch (Throwable t) {
			Log.error(t);
		}
	}
	
	/**
	 * Returns the shared instance, reloading it first if it has expired.
	 *
	 * @return the shared instance
	 */
	public static final ColorMap getInstance() {
		if (instance.isExpired()) {
			synchronized (instance) {
				if (instance.isExpired()) {
					instance.reload();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Expires the instance so the next call to getInstance causes the
	 * color map data to be reloaded.
	 */
	public static void invalidate() {
		instance.setExpired();
	}
	
	/**
	 * Looks up the color for the given issue.
	 *
	 * @param issue	issue to look up
	 * @return color matching the issue or null if there is none
	 */
	public String getColor(Issue issue) {
		return lookup(colors, issue);
	}
	
	/**
	 * Looks up the image for the given issue.
	 *
	 * @param issue	issue to look up
	 * @return image matching the issue or null if there is none
	 */
	public String getImage(Issue issue) {
		return lookup(images, issue);
	}
	
	/**
	 * Performs search on table. The issue's last trail is checked
	 * before the issue itself.
	 *
	 * @param table	colors or images map where values are stored
	 * @param issue	issue to look up
	 * @return value matching the issue or null if there is none
	 */
	private String lookup(HashMap table, Issue issue) {
		if (issue != null && keys != null && table != null && !table.isEmpty()) {
			String key = null;
			String value = null;
			String data = null;
			Trail trail = null;
			
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];	//look through each key to see if the issue matches
				data = null;
				
				HashMap criteria = (HashMap)table.get(key);
				
				if (criteria != null) {
					trail = issue.getLastTrail();
					
					if (trail != null) {
						data = trail.get(key);
					}
					
					if (data == null) {
						data = issue.get(key);
					}
					
					value = (String)criteria.get(data);
					if (value != null) {
						return value;
					}
				}
			}
			return value;
		}
		return null;
	}
	
	/**
	 * Puts value into outer table at first dim and inner table at second dim.
	 * If the inner table does not exist, it is created.
	 */
	private void putEntry(HashMap table, String outerKey, String innerKey, String value) {
		HashMap inner = (HashMap)table.get(outerKey);
		if (inner == null) {
			inner = new HashMap();
			table.put(outerKey, inner);
		}
		inner.put(innerKey, value);
	}
	
	private String trimToNull(String str) {
		if (str != null) {
			str = str.trim();
		}
		if (str != null && str.length() == 0) {
			str = null;
		}
		return str;
	}
	
	public static void main(String[] args) {
		ColorMap map = getInstance();
		
		Issue issue = new Issue("sample");
		issue.set("state", "open");
		issue.set("severity", "critical");
		issue.set("priority", "high");
		
		for (int i = 0; i < map.keys.length; i++) {
			System.out.println(map.keys[i]);
		}
		System.out.println("Color: " + map.getColor(issue));
		System.out.println("Image: " + map.getImage(issue));
	}

	/**
	 * Decodes a string by XOR-ing its characters with a repeating key.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}

}
