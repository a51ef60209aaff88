package com.normenix.bean;

import com.normenix.persistence.AssignmentEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Assignment maps values of up to two project menu fields to a string value.
 * Entries are kept in a two-level table: the outer key is a value of the
 * field named by fieldName and the inner key is a value of the field named
 * by field2Name. Entries given with a single key are stored under the null
 * outer key.
 *
 * If both field names are null, the table is cleared when it is iterated
 * or synchronized with the project.
 */
public class Assignment {	
	private Project project;

	private String fieldName;	//name of the first menu field
	private String field2Name;	//name of the second menu field
	
	private HashMap table;		//outer key -> (inner key -> value)
			
	private boolean dirty = false;
	
	/**
	 * Creates an empty assignment for the given project.
	 */
	public Assignment(Project p) {
		project = p;
		table = new HashMap();
	}

	/**
	 * Copies all of the fields from the given assignment. Any currently
	 * stored entries are lost.
	 *
	 * @param assignment	Assignment to copy from
	 */
	public void clone(Assignment assignment) {
		this.fieldName = assignment.fieldName;
		this.field2Name = assignment.field2Name;
		
		if (this.fieldName != null || this.field2Name != null) {
			dirty = true;
		}
		
		this.table.clear();
		Iterator it = assignment.table.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			HashMap map = (HashMap)assignment.table.get(key);
			if (map == null) {
				continue;	//don't copy null entries
			}
			
			HashMap toMap = (HashMap)this.table.get(key);
			if (toMap == null) {
				toMap = new HashMap();
				this.table.put(key, toMap);
			}
			toMap.putAll(map);
		}
	}
	
	/**
	 * Clears the current entries and loads the Assignment's data.
	 *
	 * @throws 	DBException	if the data cannot be loaded
	 */
	public void load()
		throws DBException {
		this.table.clear();
		AssignmentEntity.load(this);
	}

	/**
	 * Persists the Assignment.
	 *
	 * @throws 	DBException	if the data cannot be saved
	 */
	public void save()
		throws DBException {
		AssignmentEntity.save(this);
	}

	/**
	 * Compares assignment with the current assignment object, then saves
	 * assignment and updates the current assignment object with it.
	 *
	 * @param assignment new assignment object
	 * @return true if any updates to the database were made, false
	 *							otherwise.
	 */
	public boolean update(Assignment assignment) throws DBException {
		if (assignment != null && !this.equals(assignment)) {
			//changes were made, save assignment to database
			AssignmentEntity.save(assignment);
						
			this.fieldName = assignment.fieldName;
			this.field2Name = assignment.field2Name;
			this.table = assignment.table;	//replace reference

			return true;
		}
		return false;
	}

	/**
	 * @return Returns the fieldName.
	 */
	public String getFieldName() {
		return this.fieldName;
	}
	
	/**
	 * @return Returns the field2Name.
	 */
	public String getField2Name() {
		return this.field2Name;
	}
	
	/**
	 * Sets the fieldName to fieldName.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	/**
	 * Sets the field2Name to field2Name.
	 */
	public void setField2Name(String field2Name) {
		this.field2Name = field2Name;
	}

	/**
	 * Puts value at key under the null outer key.
	 *
	 * @param key	the key that value is associated with
	 * @param value	value to associate with key
	 */
	public void put(String key, String value) {
		this.put(null, key, value);
	}
	
	/**
	 * Puts value at key1/key2. If key2 is null, the value is stored under
	 * the null outer key with key1 as inner key. Nothing is stored if value
	 * is null or both keys are null.
	 */
	public void put(String key1, String key2, String value) {
		if (key1 == null && key2 == null) {
			return;
		} else if (value == null) {
			return;
		}
		
		HashMap map = null;
		if (key2 == null) {
			map = (HashMap)this.table.get(key2);
			if (map == null) {
				map = new HashMap();
				this.table.put(key2, map);
			}
			map.put(key1, value);
		} else {
			map = (HashMap)this.table.get(key1);
			if (map == null) {
				map = new HashMap();
				this.table.put(key1, map);
			}
		
			map.put(key2, value);
		}
	}
	
	/**
	 * Returns the value stored at key under the null outer key, or null if
	 * there is no entry.
	 *
	 * @param key	key of the value to return
	 */
	public String get(String key) {
		return this.get(null, key);
	}
	
	public String get(String key1, String key2) {
		HashMap map = null;
		if (key2 == null) {
			map = (HashMap)this.table.get(key2);
			if (map != null) {
				return (String)map.get(key1);
			}
		} else {
			map = (HashMap)this.table.get(key1);
			if (map != null) {
				return (String)map.get(key2);
			}
		}	
		
		return null;
	}

	/**
	 * Compares this assignment with the given assignment.
	 *
	 * @return true if equal, false if not
	 */
	public boolean equals(Assignment assignment) {
		if (this == assignment) { //self
			return true;
		}
		
		return (assignment != null &&
			StringUtil.equals(assignment.fieldName, this.fieldName) &&
			StringUtil.equals(assignment.field2Name, this.field2Name) &&
			assignment.table.equals(this.table));
	}
	
	/**
	 * Returns project associated with this Assignment.
	 */
	public Project getProject() {
		return project;
	}
	
	/**
	 * Returns an iterator over the entries as arrays of three Strings:
	 * the first field value, the second field value and the assigned value.
	 * A field value is null if the corresponding field name is not set.
	 */
	public Iterator iterator() {
		HashMap newMap = new HashMap();
		
		//clear table if no field names are set
		if (fieldName == null && field2Name == null) {
			table.clear();
		}
		
		Iterator it = table.keySet().iterator();
		while (it.hasNext()) {
			String key2 = (String)it.next();
			HashMap map = (HashMap)table.get(key2);
			if (map == null || map.isEmpty()) {
				continue;
			}
			
			Iterator innerIt = map.keySet().iterator();
			while (innerIt.hasNext()) {
				String key1 = (String)innerIt.next();
				String valueStr = (String)map.get(key1);
				if (valueStr == null || (key2 == null && key1 == null)) {
					continue;
				}
				
				String[] keys = null;
				if (fieldName != null && field2Name != null) {
					keys = new String[] {key2, key1, valueStr};
				} else if (fieldName != null && field2Name == null) {
					keys = new String[] {key1, null, valueStr};
				} else if (fieldName == null && field2Name != null) {
					keys = new String[] {null, key1, valueStr};
				}
				
				newMap.put(keys, null);
			}
		}
		
		return newMap.keySet().iterator();
	}
	
	/**
	 * Synchronizes the entries with the project's menu fields and saves
	 * the assignment if anything changed.
	 *
	 * @throws DBException
	 */
	protected void reset()
		throws DBException {
		boolean changed = Assignment.syncProject(project, fieldName, field2Name, table);
		if (changed || dirty) {
			save();
			dirty = false;
		}
	}
	
	/**
	 * Removes entries from table whose keys are no longer values of the
	 * project's menu fields.
	 *
	 * @return true if table was changed, false otherwise
	 */
	protected static boolean syncProject(Project p, String field1Name, String field2Name, HashMap table) throws DBException {
		boolean changed = false;
		
		if (field1Name == null && field2Name == null) {
			if (table == null || table.isEmpty()) {
				return changed;	//table not set yet
			}
			table.clear();
			changed = true;
			return changed;
		}
		
		/* get field */
		Field field1 = null;
		if (field1Name != null) {
			field1 = p.getMenuField(field1Name);
		}
		Field field2 = null;
		if (field2Name != null) {
			field2 = p.getMenuField(field2Name);
		}
		
		/* validate table magnitude */
		if (field1Name != null && field1 == null ||
			field2Name != null && field2 == null) { 
			//a named field no longer exists, so reset table
			table.clear();
			changed = true;
			return changed;
		}
		
		/* determine subscripts to validate */
		boolean subscriptOne = false;
		if (field1 != null) {
			subscriptOne = true;
		}
		boolean subscriptTwo = false;
		if (field2 != null) {
			subscriptTwo = true;
		}
		if (subscriptOne && subscriptTwo) {
			Iterator it = table.keySet().iterator();
			while (it.hasNext()) {
				/* validate current index against field1 */
				String field2Index = (String)it.next();
				if (!field1.contains(field2Index)) {
					//value not found in field 1 menu entries, remove entry
					it.remove();
					changed = true;
					continue;
				}
				
				HashMap map = (HashMap)table.get(field2Index);
				if (map == null || map.isEmpty()) {
					it.remove();	//remove empty HashMap
					changed = true;
					continue;
				}
				
				/* validate current index against field2 */
				Iterator innerIt = map.keySet().iterator();	//inner loop
				while (innerIt.hasNext()) {					//for second subscript
					String field1Index = (String)innerIt.next();	
					if (!field2.contains(field1Index)) {
						innerIt.remove();
						changed = true;
					}
				}
				
				if (map.isEmpty()) { //remove empty HashMap
					it.remove();							
				}
			}
		} else if (subscriptOne && !subscriptTwo) { //only subscript one
			Iterator it = table.keySet().iterator();
			while (it.hasNext()) {
				//single field entries are kept under the null key only
				String field1Index = (String)it.next();
				if (field1Index != null) {
					it.remove();
					changed = true;
					continue;
				}
				
				HashMap map = (HashMap)table.get(field1Index);
				if (map == null || map.isEmpty()) {
					it.remove();
					changed = true;
					continue;
				}
				
				/* validate inner keys against field1 */
				Iterator innerIt = map.keySet().iterator();
				while (innerIt.hasNext()) {
					if (!field1.contains((String)innerIt.next())) {
						innerIt.remove();
						changed = true;
					}
				}
				
				if (map.isEmpty()) { //remove empty HashMap
					it.remove();
				}
			}
		} else if (!subscriptOne && subscriptTwo) { //only subscript two
			Iterator it = table.keySet().iterator();
			while (it.hasNext()) {
				//single field entries are kept under the null key only
				String field2Index = (String)it.next();
				if (field2Index != null) {
					it.remove();
					changed = true;
					continue;
				}
				
				HashMap map = (HashMap)table.get(field2Index);
				if (map == null || map.isEmpty()) {
					it.remove();							
					changed = true;
					continue;
				}
				
				/* validate inner keys against field2 */
				Iterator innerIt = map.keySet().iterator();
				while (innerIt.hasNext()) {
					if (!field2.contains((String)innerIt.next())) {
						innerIt.remove();
						changed = true;
					}
				}
				
				if (map.isEmpty()) { //remove empty HashMap
					it.remove();
				}
			}
		} else {
			//neither field found
			table.clear();
			changed = true;
		}
		
		return changed;
	}
}
