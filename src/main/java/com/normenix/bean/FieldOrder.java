package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldOrderEntity;
import com.normenix.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>This class represents an Order for the fields of a certain project.</p>
 * <p>This is a persistent-capable class.</p>
 */

public class FieldOrder {

	private Project project;
	private String[] order;
	private String[] allFields;
	private boolean dirty = false;

	/**
	 * Constructor.
	 */

	public FieldOrder (Project project) {
		this.project = project;
	}

	/** Creator use only. */
	public void clone(FieldOrder fo) {
		if (fo.order != null && fo.order.length > 0) {
			order = new String[fo.order.length];
			System.arraycopy(fo.order, 0, order, 0, fo.order.length);
			dirty = true;
		}
	}
	
	/**
	 * This function saves the fieldorder in the database.
	 *
	 * @throws	DBException	If there is a database problem when saving this object
	 */

	public void save() throws DBException {
		FieldOrderEntity.save (this);
	}

	public boolean update(FieldOrder fo) throws DBException {
		if(fo != null && !equals(fo)) {
			FieldOrderEntity.save (fo);

			// update our order now
			order = fo.order;
			return true;
		}

		// nothing to persist
		return false;
	}

	/**
	 * Gets the project associated with this field order.
	 *
	 * @return	The project associated with this field order.
	 */

	public Project getProject() {
		return project;
	}

	/**
	 * Get the order mask.
	 *
	 * @return	The order mask.
	 * @see	#setOrder
	 */

	public String[] getOrder () {
		return order;
	}

	/**
	 * Set order of fields for this field order. The order mask is an array of
	 * field names.
	 *
	 * @param	o		The new order mask to use.
	 * @see	#getOrder
	 */
	public void setOrder(String[] o) {
		order = o;
	}

	/**
	 * Reset the field order. This method updates the field order based on the
	 * project's field base.
	 *
	 * @throws	DBException		If there is a problem with the database
	 */

	protected void reset() throws DBException {
		
		java.util.List<String> l = null;
		boolean changed = false;
		FieldBase fb = project.getFieldBase();
		if (fb != null && order != null) {
			l = new ArrayList<String>(order.length);
			for (int i = 0; i < order.length; i++) {
				l.add(order[i]);
			}

			// remove names missing from the field base (unless default fields) and sub fields
			changed = false;
			Set<String> accepted = fb.getNames();
			Iterator<String> iter = l.iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				boolean discard = !accepted.contains(name);
				if(discard) {
					discard = !FieldBase.isDefaultField(name);
				}
				if(!discard) {
					discard = FieldBase.isSubField(name);
				}

				if (discard) {
					iter.remove();
					changed = true;
				}
			}

			// append field base names not yet in the order
			iter = accepted.iterator();
			while (iter.hasNext()) {
				String name = iter.next();

				boolean isReference = project.isReferenceType();
				if(isReference) {
					if (name.equals("responsible") || name.equals("cc")) {
						// reference-type projects skip these two fields
						continue;
					}
				}
				boolean skip = l.contains(name);

				if(!skip) {
					skip = FieldBase.isSubField(name);				
				}

				if (!skip) {
					l.add(name);
					changed = true;
				}
			}

			if (changed) {
				order = l.toArray(new String[0]);
			}
		}

		if(order == null) {
			// lazy instantiation
			buildFields();
		}

		if (!dirty && !changed) {
			return;
		}

		save();
		dirty = false;
	}
	
	/**
	 * Allows for the retrieval of the fieldOrder without checking against the fieldBase.
	 * @return	The order, or the default field list when no order is set.
	 */	
	public String[] getFields() {
		if (order != null) {
			return order;
		} else if (allFields != null) {
			return allFields;
		} else {
			return buildFields();
		}
	}

	/**
	 * Creates the allFields array for fields that don't need to be reset.
	 * 
	 * @return	The default field list.
	 */
	private String[] buildFields() {
		java.util.List<String> list = new ArrayList<String>();	

		list.add("synopsis");

		// enabled custom fields, except text areas
		for (int i = 0; i < FieldID.MAX; i++) {
			String fieldName = FieldID.getName(i);
			if (!project.isFieldEnabled(fieldName)) {
				continue;
			}

			// text area fields disabled from normal order, these are merged onto the bottom
			if(FieldID.isTextAreaCustomField(i)) {
				continue;
			}

			list.add(fieldName);
		}

		list.add(Schema.STATE);

		// extra tracking fields
		for (int i = 0; i < 3; i++) {
			String fieldName = Schema.TRAIL_FIELDS[i];
			if (!project.isFieldEnabled(fieldName)) {
				continue;
			}

			list.add(fieldName);
		}

		if (!project.isReferenceType()) {
			list.add("responsible");
			list.add("cc");
		}

		list.add("attachment");

		// add enabled numbered fields
		for (int i = 1; i <= Schema.CUSTOM_AUDIT_FIELDS; i++) {
			String name = new StringBuffer("audit_").append(i).toString();
			if (project.isFieldEnabled(name)) {
				list.add(name);
			}
		}

		// text area custom fields last
		for (int i = 0; i < FieldID.MAX; i++) {
			String fieldName = FieldID.getName(i);
			if (!project.isFieldEnabled(fieldName)) {
				continue;
			}

			// text area fields disabled from normal order, these are merged onto the bottom
			if(FieldID.isTextAreaCustomField(i)) {
				list.add(fieldName);
			}
		}

		list.add("detail");
		list.add("response");

		allFields = list.toArray(new String[0]);

		return allFields;
	}

	/**
	 * Test equality. Only test order equality.
	 */

	public boolean equals(FieldOrder fo) {
		if(this == fo) {
			return true;
		}
		// test only if the fields have the same order and size
		return fo != null && ArrayUtil.equals(order, fo.order);
	}

	/**
	 * Decodes an encoded string constant.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0 : 	key = 85;	break;
			case 1 : 	key = 78;	break;
			case 2 : 	key = 123;	break;
			case 3 : 	key = 63;	break;
			default : 	key = 119;	break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
