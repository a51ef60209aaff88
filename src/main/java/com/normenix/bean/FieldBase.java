/*
 * Keeps a project's field definitions and per-field group permissions. fields maps a field name to
 * its Field, which the setters create on demand. groups holds two maps from field name to a set of
 * group codes: denied at index 0 and read-only at index 1. Static sets classify names as default,
 * always-mandatory, label or button fields. isFieldReadOnly combines both group maps for a user's
 * groups, and reset prunes disabled fields and unknown group codes before saving through
 * FieldBaseEntity.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldBaseEntity;
import com.normenix.util.BooleanUtil;
import com.normenix.util.CollectionUtil;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FieldBase {

	private Project project;
	 // Key: Field name, Value: Field
		private Map fields;
		 // [0]: denied groups, [1]: read-only groups
		 // Key: Field name, Value: Set of group codes
		private Map[] groups;
		 // Default fields
		private static Set defaultFields;
		 // Fields that are always mandatory
		private static Set mandatoryFields;
		 // Label fields
		private static Set labelFields;
		 // Fields that are buttons
		private static Set buttonFields;
		static {
			// isDefaultField, defaultMandatory, isLabelField and isButtonField are plain
			// membership tests on these sets.
			defaultFields = new HashSet(8);
			defaultFields.add("synopsis");
			defaultFields.add("responsible");
			defaultFields.add("detail");
			defaultFields.add("response");
			defaultFields.add("notes");
			defaultFields.add("parent");
			defaultFields.add(Schema.STATE);
			
			mandatoryFields = new HashSet(3);
			mandatoryFields.add("synopsis");
			mandatoryFields.add(Schema.STATE);
			mandatoryFields.add("detail");
			
			labelFields = new HashSet(6);
			labelFields.add("to");
			labelFields.add("bcc");
			labelFields.add("select_cc");
			labelFields.add("no_email");
			labelFields.add("no_cc");
			labelFields.add("email_group");
			
			buttonFields = new HashSet(5);
			buttonFields.add("assign");
			buttonFields.add("close");
			buttonFields.add("delete");
			buttonFields.add("edit");
			buttonFields.add("move");
			buttonFields.add("select");
		}
		
		public static boolean isDefaultField(String name) {
			return defaultFields.contains(name);
		}
		
		public static boolean defaultMandatory(String name) {
			return mandatoryFields.contains(name);
		}
		
		public static boolean isLabelField(String name) {
			return labelFields.contains(name);
		}
		
		public static boolean isButtonField(String name) {
			return buttonFields.contains(name);
		}
		
		/**
		 * A sub-field is any label or button name, or one of the fixed names listed here.
		 */
		public static boolean isSubField(String name) {
			return isLabelField(name) || isButtonField(name)
				|| "detail_notes".equals(name) || "response_notes".equals(name)
				|| "ignore_closed".equals(name) || "time_at".equals(name)
				|| "originator_group".equals(name) || "query".equals(name)
				|| "nobody".equals(name) || "trail".equals(name);
		}
		
		public FieldBase(Project project) {
			this.project = project;
			fields = new HashMap();
			// Both slots must exist before setGroups, the group getters, isFieldReadOnly or reset
			// index into them.
			groups = new HashMap[2];
			groups[0] = new HashMap();
			groups[1] = new HashMap();
		}
		
		/**
		 * Copies the field map and both group maps of fb into this instance's own maps through
		 * CollectionUtil.clone; project is left unchanged.
		 */
		public void clone(FieldBase fb) {
			CollectionUtil.clone(fb.fields, fields);
			for (int i = 0; i < 2; i++)
				CollectionUtil.clone(fb.groups[i], groups[i]);
		}
		
		public void load() throws DBException {
			FieldBaseEntity.load(this);
		}
		
		public void save() throws DBException {
			FieldBaseEntity.save(this);
		}
		
		public Project getProject() {
			return project;
		}
		
		/**
		 * Returns a new set holding only the names that FieldSet.isSimpleKey accepts;
		 * getDependentNames does the same with FieldSet.isCombinedKey.
		 */
		public Set getNames() {
			Set ln = fields.keySet();
			if (ln == null)
				return new HashSet();
			Set fn = new HashSet(ln.size());
			Iterator it = ln.iterator();
			while (it.hasNext()) {
				String n = (String) it.next();
				if (FieldSet.isSimpleKey(n))
					fn.add(n);
			}
			return fn;
		}
		
		
		public Set getDependentNames() {
			Set ln = fields.keySet();
			if (ln == null)
				return new HashSet();
			Set fn = new HashSet();
			Iterator it = ln.iterator();
			while (it.hasNext()) {
				String n = (String) it.next();
				if (FieldSet.isCombinedKey(n))
					fn.add(n);
			}
			return fn;
		}
		
		/**
		 * The union of fields that have a denied set or a read-only set, whether or not that set
		 * is empty.
		 */
		public Set getControlledFieldNames() {
			Set fn = new HashSet();
			fn.addAll(groups[0].keySet());
			fn.addAll(groups[1].keySet());
			return fn;
		}
		
		public Field getField(String name) {
			return (Field) fields.get(name);
		}
		
		/**
		 * Every setter goes through here, so setting an attribute on an unknown name adds a Field
		 * for it. The getters instead fall back to the name as label, 0 for type and length, or
		 * null for the default.
		 */
		private Field getOrCreateField(String name) {
			Field f = (Field) fields.get(name);
			if (f == null) {
				f = new Field(name);
				fields.put(name, f);
			}
			return f;
		}
		
		public void addField(Field field) {
			if (field != null)
				fields.put(field.getName(), field);
		}
		
		/**
		 * Replaces any existing Field of that name with a fresh one, dropping its earlier
		 * attributes.
		 */
		public void addField(String name) {
			if (name != null)
				fields.put(name, new Field(name));
		}
		
		public void removeField(String name) {
			fields.remove(name);
		}
		
		public String getLabel(String name) {
			Field field = getField(name);
			return (field != null) ? (field.getLabel()) : (name);
		}
		
		public void setLabel(String name, String label) {
			getOrCreateField(name).setLabel(label);
		}
		
		public int getType(String name) {
			Field field = getField(name);
			return (field != null) ? (field.getType()) : (0);
		}
		
		public void setType(String name, int type) {
			getOrCreateField(name).setType(type);
		}
		
		public String getDefault(String name) {
			Field field = getField(name);
			return (field != null) ? (field.getDefault()) : (null);
		}
		
		public void setDefault(String name, String defVal) {
			getOrCreateField(name).setDefault(defVal);
		}
		
		public int getMaxLength(String name) {
			Field field = getField(name);
			return (field != null) ? (field.getMaxLength()) : (0);
		}
		
		public void setMaxLength(String name, int len) {
			getOrCreateField(name).setMaxLength(len);
		}
		
		/**
		 * Names in the static mandatory set count as mandatory whatever their Field says.
		 */
		public boolean isMandatory(String name) {
			if (defaultMandatory(name))
				return true;
			Field field = getField(name);
			if (field != null)
				return field.isMandatory();
			return false;
		}
		
		public void setMandatory(String name, String m) {
			// BooleanUtil turns the flag string into a boolean, with false as the fallback.
			getOrCreateField(name).setMandatory(BooleanUtil.getFlagAsBoolean(m, false));
		}
		
		public boolean contains(String name) {
			return fields.containsKey(name);
		}
		
		// Returns the set of group codes denied access to the field
		public Set getDeniedGroups(String field) {
			return (Set) groups[0].get(field);
		}
		
		// Returns a set of group codes with read-only permissions
		public Set getReadOnlyGroups(String field) {
			return (Set) groups[1].get(field);
		}
		
		
		/**
		 * Stores the given set as is. The String[] overloads instead build a new set, and they
		 * remove the entry when the array is null or empty.
		 */
		public void setDeniedGroups(String field, Set groups) {
			if (field != null)
				this.groups[0].put(field, groups);
		}
		
		public void setReadOnlyGroups(String field, Set groups) {
			if (field != null)
				this.groups[1].put(field, groups);
		}
		
		// Sets the group codes denied access to the field
		public void setDeniedGroups(String field, String[] groups) {
			setGroups(field, groups, 0);
		}
		
		// Set a list of group codes with read-only permissions
		public void setReadOnlyGroups(String field, String[] groups) {
			setGroups(field, groups, 1);
		}
		
		private void setGroups(String field, String[] groups, int priv) {
			if (field == null)
				return;
			if ((groups == null) || (groups.length == 0))
				this.groups[priv].remove(field);
			else {
				Set set = new HashSet(groups.length);
				for (int i = 0; i < groups.length; i++)
					set.add(groups[i]);
				this.groups[priv].put(field, set);
			}
		}
		
		/**
		 * Given a user's group codes, returns whether the field is read-only for them. Example:
		 * read-only {A, B}, denied {C}, user {A, C}. A and C are not all read-only, but removing
		 * the denied C leaves {A}, which is all read-only, so the result is true. An empty user
		 * set counts as read-only whenever the field has a read-only set.
		 */
		public boolean isFieldReadOnly(String field, Set groups) {
			// Not controlled - no special permissions
			Set rog = getReadOnlyGroups(field);
			if (rog == null)
				return false;
			
			// If all of the given groups are read-only, access is read-only
			if (rog.containsAll(groups))
				return true;
			
			// Without denied groups there is nothing more to check
			Set dg = getDeniedGroups(field);
			if ((dg == null) || (dg.isEmpty()))
				return false;
			
			// Get the groups that are not denied
			Set nonDenied = new HashSet();
			nonDenied.addAll(groups);
			// If every user group is denied, nonDenied ends up empty and the result is false.
			nonDenied.removeAll(getDeniedGroups(field));
			
			// Read-only if every remaining group is read-only
			return (!nonDenied.isEmpty() && rog.containsAll(nonDenied));
		}
		
		/**
		 * Drops permission entries for fields the project reports as disabled, and group codes
		 * missing from the project's group set. It saves only when something was removed. Removal
		 * goes through the iterators so the maps can change while they are being walked.
		 */
		protected void reset() throws DBException {
			boolean updated = false;
			// The code set of the project's current groups, against which every stored group code
			// is checked.
			Set gc = Group.getInstance().codeSet(project);
			for (int i = 0; i < 2; i++) {
				Iterator it = groups[i].keySet().iterator();
				while (it.hasNext()) {
					String field = (String) it.next();
					if (!project.isFieldEnabled(field)) {
						// Disabled field
						it.remove();
						updated = true;
					}
					else {
						Set set = (Set) groups[i].get(field);
						Iterator it2 = set.iterator();
						while (it2.hasNext()) {
							String group = (String) it2.next();
							if (!gc.contains(group)) {
								it2.remove();
								updated = true;
							}
						}
					}
					
				}
			}
			if (updated)
				save();
		}
		
		
		/**
		 * Only the field definitions are cleared; both group permission maps are kept.
		 */
		public void clear() {
			fields.clear();
		}

		private static String xorDecode(String s) {
			char[] chars = s.toCharArray();
			int loopStart = 0;
			int loopEnd = chars.length;
			int i = loopStart;
			boolean loopEntryCond = true;
			while(true) {
			    if(loopEntryCond) {
			        if(i < loopEnd) {
			            loopEntryCond = false;
			            continue;
			        }
			        break;
			    } else {
			        char c;
			        switch(i % 5) {
			            case 0: c = 'o'; break;
			            case 1: c = 's'; break;
			            case 2: c = 14; break;
			            case 3: c = ']'; break;
			            default: c = 'B'; break;
			        }
			        chars[i] = (char) (chars[i] ^ c);
			        i++;
			        loopEntryCond = true;
			    }
			}
			return new String(chars);
		}

}
