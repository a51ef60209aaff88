package com.normenix.bean;

import com.normenix.util.StringUtil;

public class FieldID {
	public final static int MIN = -90;
	public final static int MAX = 61;
	
	public static boolean isCustomField(int fieldType) {
		return fieldType >= 0 || fieldType < -30;
	}
	
	/**
	 * Test if the given name is the name of the custom field.  
	 * The method assumes name convention. 
	 */
	public static boolean isCustomField(String name) {
		return name != null && (name.startsWith("field_") || name.startsWith("audit_"));
	}
	
	public static boolean isTextAreaCustomField(int id) {
		return id == 19 || id == 20 || id == 21;
	}

	public static boolean isTextAreaAuditField(int id) {
		return id == 11 || id == 12;
	}	

	/**
	 * Get the field name for the field id.
	 * This function will return <i>name</i> for the field id <i>id</i>.
	 * If there is no field for id <i>id</i>, <i>null</i> will be 
	 * returned.
	 *
	 * @param	id	Field id
	 *
	 * @return	The name of the field.
	 */
	public static String getName(int id) {
		String name = null;
		
		if (id < 0 && id >= -30) {
			switch (id) {
			case -1 : 		name = "id";				break;
			case -2 : 		name = "synopsis";				break;
			case -3 : 		name = Schema.STATE;			break;
			case -4 : 		name = Schema.TRAIL_FIELDS[0];	break;
			case -5 : 		name = Schema.TRAIL_FIELDS[1];	break;
			case -6 : 		name = Schema.TRAIL_FIELDS[2];	break;
			case -7 : 		name = "responsible";				break;
			case -8 : 		name = "author";				break;
			case -9 : 		name = "originator";				break;
			case -10 : 		name = "date";				break;
			case -11 : 		name = "arrived";				break;
			case -12 : 		name = "modified";				break;
			case -13 : 		name = "closed";				break;
			case -14 : 		name = "detail";				break;
			case -15 : 		name = "response";				break;
			case -16 : 		name = "cc";				break;
			case -17 : 		name = "attachment";				break;
			case -18 : 		name = "parent";				break;
			case -19 : 		name = "project";				break;
			case -20 : 		name = "editor";				break;
			case -21 : 		name = "original_responsible";				break;
			case -22 : 		name = "previous_responsible";				break;
			case -23 : 		name = "assign";				break;
			case -24 : 		name = "close";				break;
			case -25 : 		name = "delete";				break;
			case -26 : 		name = "notes";				break;
			case -27 : 		name = "edit";				break;
			case -28 : 		name = "move";				break;
			case -29 : 		name = "select";				break;
			}
		}
		else if (id >= 0 && id < MAX) {
			name = new StringBuffer("field_").append(id).toString();
		}
		else if (id < -30 && id >=  MIN) {
			name = new StringBuffer("audit_").append(-id - 30).toString();		
		}
		
		return name;
	}

	public static int getId(String name) {
		if ("id".equals(name)) {
			return -1;
		}
		if ("synopsis".equals(name)) {
			return -2;
		}
		if (Schema.STATE.equals(name)) {
			return -3;
		}
		if (Schema.TRAIL_FIELDS[0].equalsIgnoreCase(name)) {
			return -4;
		}
		if (Schema.TRAIL_FIELDS[1].equalsIgnoreCase(name)) {
			return -5;
		}
		if (Schema.TRAIL_FIELDS[2].equalsIgnoreCase(name)) {
			return -6;
		}
		if ("responsible".equals(name)) {
			return -7;
		}
		if ("author".equals(name)) {
			return -8;
		}
		if ("originator".equals(name)) {
			return -9;
		}
		if ("date".equals(name)) {
			return -10;
		}
		if ("arrived".equals(name)) {
			return -11;
		}
		if ("modified".equals(name)) {
			return -12;
		}
		if ("closed".equals(name)) {
			return -13;
		}
		if ("detail".equals(name)) {
			return -14;
		}
		if ("response".equals(name)) {
			return -15;
		}
		if ("cc".equals(name)) {
			return -16;
		}
		if ("attachment".equals(name)) {
			return -17;
		}
		if ("parent".equals(name)) {
			return -18;
		}
		if ("project".equals(name)) {
			return -19;
		}
		if ("editor".equals(name)) {
			return -20;
		}
		if ("original_responsible".equals(name)) {
			return -21;
		}
		if ("previous_responsible".equals(name)) {
			return -22;
		}
		if ("assign".equals(name)) {
			return -23;
		}
		if ("close".equals(name)) {
			return -24;
		}
		if ("delete".equals(name)) {
			return -25;
		}
		if ("notes".equals(name)) {
			return -26;
		}
		if ("edit".equals(name)) {
			return -27;
		}
		if ("move".equals(name)) {
			return -28;
		}
		if ("select".equals(name)) {
			return -29;
		}
		
		if (name == null || !name.startsWith("field_")) {
			int ca;
			if (name == null || !name.startsWith("audit_")) {
				throw new RuntimeException("unknown field: " + name);
			} else {
				String caIndex = name.substring("audit_".length());
				try {
					ca = StringUtil.toInt(caIndex);
				} catch (NumberFormatException nfe) {
					throw new RuntimeException("bad audit field number");
				}
				return -(30 + ca);
			}
		} else {
			String trackingIndex = name.substring("field_".length());
			try {
				return StringUtil.toInt(trackingIndex);
			} catch (NumberFormatException nfe) {
				throw new RuntimeException("bad custom field number");
			}
		}
	}

	/**
	 * Converts an array of field names to their corresponding numeric ids.
	 * If a given field id cannot be resolved, then original name string is returned
	 */
	public static String[] convertName2Id(String[] tableFields) {
		if (tableFields == null) {
			return null;
		}

		String[] temp = new String[tableFields.length];
		for (int i = 0; i < tableFields.length; i++) {
			try {
				temp[i] = Integer.toString(getId(tableFields[i]));
			} catch (RuntimeException re) {
				temp[i] = tableFields[i];
			}	
		}
		return temp;
	}
	
	/**
	 * Converts an array of numeric field ids into their name counter parts
	 * If a given field id cannot be resolved, then original field id string is returned
	 */
	public static String[] convertId2Name(String[] tableFields) {
		if (tableFields == null) {
			return null;
		}

		String[] temp = new String[tableFields.length];
		for (int i = 0; i < tableFields.length; i++) {
			try {
				temp[i] = getName(Integer.parseInt(tableFields[i]));
			} catch (NumberFormatException re) {
				// NoOp because temp[i] is null in this case anyways
			}

			if (temp[i] == null) {
				temp[i] = tableFields[i];
			}
		}
		return temp;
	}

	/**
	 * Decodes an encoded string constant.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0 : 	key = 26;	break;
			case 1 : 	key = 95;	break;
			case 2 : 	key = 19;	break;
			case 3 : 	key = 62;	break;
			default : 	key = 71;	break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
