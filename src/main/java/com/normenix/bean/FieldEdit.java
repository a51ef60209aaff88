/*
 * Holds per-project field rules in three maps, for disabled, hidden and mandatory fields, each
 * shaped as drive field name to option value to list of affected field names. Callers fill the
 * maps through the set methods or clone, and query them with the is… and get… methods; those
 * methods fall back on the Project's defaults, current values or new state when no selection is
 * given. reset prunes entries that no longer match the project's field set or enabled fields, then
 * writes every remaining drive field through save, which stores or deletes its persisted record
 * with FieldSetEntity.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldSetEntity;
import com.normenix.util.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldEdit
{
	/**
	 * Source of field definitions, defaults, enabled flags and the field set that the lookups and
	 * reset rely on.
	 */
	private Project project;
	/**
	 * Null until the first setDisabled or clone; values are Maps from option value to a List of
	 * field names.
	 */
	private Map disabled;
	private Map hidden;
	private Map mandatory;
	/**
	 * Set by clone and cleared only at the end of reset, after every save has succeeded;
	 * setDisabled, setHidden and setMandatory leave it unchanged.
	 */
	private boolean dirty = false;

	// Copies the rules of another FieldEdit and marks this one dirty if any were copied
	public void clone(FieldEdit fedit)
	{
		// copyMap returns null when a source map holds only empty option maps or lists, so copying
		// such a source leaves this object clean (dirty stays false).
		this.disabled = copyMap(fedit.disabled);
		this.hidden = copyMap(fedit.hidden);
		this.mandatory = copyMap(fedit.mandatory);

		this.dirty = this.disabled != null || this.hidden != null || this.mandatory != null;
	}

	public FieldEdit(Project p)
	{
		project = p;
	}

	public boolean isFieldDisabledOnFieldSelection(
		String fieldName, 
		String driveField, 
		String driveFieldSelection)
	{
		boolean flag = false;
		if (disabled != null)
		{
			Map m = (Map)disabled.get(driveField);
			if (m != null)
			{
				// A missing selection on a non-mandatory drive field falls back to that field's
				// default; a mandatory drive field keeps null and goes to the value check below.
				if (driveFieldSelection == null && !project.isFieldMandatory(driveField))
				{
					Field tmpField = project.getField(driveField);
					driveFieldSelection = tmpField.getDefault();
				}
				if (driveFieldSelection != null)
				{
					// A known selection with no list for it gives false, through flag, rather than
					// trying other values.
					List l = (List)m.get(driveFieldSelection);
					if (l != null)
					{
						return l.contains(fieldName);
					}
				}
				else
				{
					// With no selection or default, the field counts as disabled only if every
					// current value of the drive field disables it. For example, values {"a","b"}
					// where only "a" lists the field give false, and an empty array also leaves
					// false.
					Field tmpField = project.getField(driveField);
					String[] sArray = tmpField.getValue();
					if (sArray != null)
					{
						for (int i = 0; i < sArray.length; i++)
						{
							if (sArray[i] == null || !isFieldDisabledOnFieldSelection(fieldName, driveField, sArray[i]))
							{
								flag = false;
								break;
							}
							flag = true;
						}
					}
				}
			}
		}
		return flag;
	}


	public boolean isFieldHiddenOnFieldSelection(
		String fieldName, 
		String driveField, 
		String driveFieldSelection)
	{
		boolean flag = false;
		if (hidden != null)
		{
			Map m = (Map)hidden.get(driveField);
			if (m != null)
			{
				// Same fallback order as the disabled check: the explicit selection, then the
				// default of a non-mandatory drive field, then all current values.
				if (driveFieldSelection == null && !project.isFieldMandatory(driveField))
				{
					Field tmpField = project.getField(driveField);
					driveFieldSelection = tmpField.getDefault();
				}
				if (driveFieldSelection != null)
				{
					List l = (List)m.get(driveFieldSelection);
					if (l != null)
					{
						return l.contains(fieldName);
					}
				}
				else
				{
					Field tmpField = project.getField(driveField);
					String[] sArray = tmpField.getValue();
					if (sArray != null)
					{
						for (int i = 0; i < sArray.length; i++)
						{
							if (sArray[i] == null || !isFieldHiddenOnFieldSelection(fieldName, driveField, sArray[i]))
							{
								flag = false;
								break;
							}
							flag = true;
						}
					}
				}
			}
		}
		return flag;
	}

	public boolean isFieldMandatoryOnFieldSelection(
		String fieldName, 
		String driveField, 
		String driveFieldSelection)
	{
		if (mandatory != null)
		{
			Map m = (Map)mandatory.get(driveField);
			if (m != null)
			{
				// Unlike the disabled and hidden checks there is no default fallback here; a null
				// selection never matches, since setMandatory refuses null keys.
				List l = (List)m.get(driveFieldSelection);
				if (l != null)
				{
					return l.contains(fieldName);
				}
			}
		}
		return false;
	}

	/**
	 * True if the field is listed under any option of any drive field, whatever the current
	 * selections are.
	 */
	public boolean isFieldEverMandatory(String fieldName)
	{
		if (mandatory != null && !mandatory.isEmpty())
		{
			Iterator iter = mandatory.keySet().iterator();
			while (iter.hasNext())
			{
				String field = (String)iter.next();
				Map drive = (Map)mandatory.get(field);
				if (drive == null || drive.isEmpty())
				{
					continue;
				}
				Iterator iter2 = drive.keySet().iterator();
				while (iter2.hasNext())
				{
					String option = (String)iter2.next();
					List l = (List)drive.get(option);
					if (l != null && l.contains(fieldName))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Each element is a String[2] of {drive field, option} under which the field is mandatory, in
	 * map iteration order; null rather than an empty list when there are none.
	 */
	public List getMandatoryFieldAndOption(String fieldName)
	{
		List list = null;

		if (mandatory != null && !mandatory.isEmpty())
		{
			Iterator iter = mandatory.keySet().iterator();
			while (iter.hasNext())
			{
				String field = (String)iter.next();
				Map drive = (Map)mandatory.get(field);
				if (drive == null || drive.isEmpty())
				{
					continue;
				}
				Iterator iter2 = drive.keySet().iterator();
				while (iter2.hasNext())
				{
					String option = (String)iter2.next();
					List l = (List)drive.get(option);
					if (l != null && l.contains(fieldName))
					{
						if (list == null)
						{
							list = new ArrayList();
						}
						list.add(new String[] {field, option});
					}
				}
			}
		}

		return list;
	}

	/**
	 * True if, for any drive field, the issue's value (or its fallback) selects an option whose
	 * list holds fieldName; a null issue uses only the fallbacks.
	 */
	public boolean isFieldMandatory(String fieldName, Issue tmpIssue)
	{
		if (mandatory != null && !mandatory.isEmpty()) 
		{
			Iterator iter = mandatory.keySet().iterator();
			while (iter.hasNext())
			{
				String option = null;
				String field = (String)iter.next();

				if (tmpIssue != null)
				{
					option = tmpIssue.get(field);
				}

				if (option == null)
				{
					// With no value on the issue, the state field takes the project's new state
					// and other non-mandatory fields take their default; a mandatory non-state
					// field stays null and cannot match.
					if (field.equals(Schema.STATE))
					{
						option = project.getNewState();
					}
					else if (!project.isFieldMandatory(field))
					{
						Field aField = project.getField(field);
						option = aField.getDefault();
					}
				}

				if (isFieldMandatoryOnFieldSelection(fieldName, field, option))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null, not an empty iterator, when there are no rules; the iterator is over the live
	 * key set, so removing through it changes the rules.
	 */
	public Iterator getDriveFieldsForDisabled()
	{
		if (disabled != null && !disabled.isEmpty())
		{
			return disabled.keySet().iterator();
		}
		return null;
	}

	public boolean isDriveFieldForDisabled(String field)
	{
		if (disabled != null)
		{
			return disabled.containsKey(field);
		}
		return false;
	}

	public Iterator getDriveFieldsForHidden()
	{
		if (hidden != null && !hidden.isEmpty())
		{
			return hidden.keySet().iterator();
		}
		return null;
	}

	public boolean isDriveFieldForHidden(String field)
	{
		if (hidden != null)
		{
			return hidden.containsKey(field);
		}
		return false;

	}

	public Iterator getDriveFieldsMandatory()
	{
		if (mandatory != null && !mandatory.isEmpty())
		{
			return mandatory.keySet().iterator();
		}
		return null;
	}

	public boolean isDriveFieldForMandatory(String field)
	{
		if (mandatory != null)
		{
			return mandatory.containsKey(field);
		}
		return false;

	}

	public List getDisabled(String driveField, String key)
	{
		if (disabled != null)
		{
			Map m = (Map)disabled.get(driveField);
			if (m != null)
			{
				return (List)m.get(key);
			}
		}
		return null;
	}

	public List getHidden(String driveField, String key)
	{
		if (hidden != null)
		{
			Map m = (Map)hidden.get(driveField);
			if (m != null)
			{
				return (List)m.get(key);
			}
		}
		return null;
	}

	public  List getMandatory(String driveField, String key)
	{
		if (mandatory != null)
		{
			Map m = (Map)mandatory.get(driveField);
			if (m != null)
			{
				return (List)m.get(key);
			}
		}
		return null;
	}

	/**
	 * Null or empty input is ignored. The given list is stored as is, not copied, and replaces any
	 * list already under that option.
	 */
	public void setDisabled(String driveField, String key, List l)
	{
		if (driveField == null || key == null || l == null || l.isEmpty())
		{
			return;
		}
		if (disabled == null)
		{
			disabled = new HashMap();
		}
		Map m = (Map)disabled.get(driveField);
		if (m == null)
		{
			m = new HashMap();
			disabled.put(driveField, m);
		}
		m.put(key, l);
	}

	public void setHidden(String driveField, String key, List l)
	{
		if (driveField == null || key == null || l == null || l.isEmpty())
		{
			return;
		}
		if (hidden == null)
		{
			hidden = new HashMap();
		}
		Map m = (Map)hidden.get(driveField);
		if (m == null)
		{
			m = new HashMap();
			hidden.put(driveField, m);
		}
		m.put(key, l);
	}

	public void setMandatory(String driveField, String key, List l)
	{
		if (driveField == null || key == null || l == null || l.isEmpty())
		{
			return;
		}
		if (mandatory == null)
		{
			mandatory = new HashMap();
		}
		Map m = (Map)mandatory.get(driveField);
		if (m == null)
		{
			m = new HashMap();
			mandatory.put(driveField, m);
		}
		m.put(key, l);
	}

	/**
	 * Removes every option for the drive field at once; returns whether any rule existed.
	 */
	public boolean clearDisabled(String driveField)
	{
		if (disabled != null)
		{
			return (disabled.remove(driveField) != null);
		}
		return false;
	}

	public boolean clearHidden(String driveField)
	{
		if (hidden != null)
		{
			return (hidden.remove(driveField) != null);
		}
		return false;
	}

	public boolean clearMandatory(String driveField)
	{
		if (mandatory != null)
		{
			return (mandatory.remove(driveField) != null);
		}
		return false;
	}

	/**
	 * Lists the project fields that may be chosen for the drive field: all except the drive field
	 * itself, six fixed built-in names, and fields already used by another drive field. Returns
	 * null if none are left.
	 */
	public List getAvailableFields(String field)
	{
		String[] fArray = project.getFields();
		List list = null;
		int arrsiz = fArray.length;
		for (int i = 0; i < arrsiz; i++)
		{
			String f = fArray[i];
			if (f.equals(field))
			{
				continue;
			}
			if (f.equals("synopsis") || f.equals("state") || f.equals("responsible"))
			{
				continue;
			}
			if (f.equals("detail") || f.equals("response") || f.equals("attachment"))
			{
				continue;
			}

			if (isFieldListedElsewhere(field, f))
			{
				continue;
			}
			if (list == null)
			{
				list = new ArrayList(arrsiz);
			}
			list.add(f);
		}
		return list;
	}

	/**
	 * Scans disabled, then hidden, then mandatory rules, and the first match reached decides. A
	 * match under driveField itself returns false at once, and a match under any other drive field
	 * returns true. For example, with hidden {"os": {"win": ["path"]}}, asking for driveField
	 * "arch" and field "path" gives true.
	 */
	private boolean isFieldListedElsewhere(String driveField, String fieldName)
	{
		if (disabled != null && !disabled.isEmpty()) 
		{
			Iterator iter = disabled.keySet().iterator();
			while (iter.hasNext())
			{
				String field = (String)iter.next();
				Map drive = (Map)disabled.get(field);
				if (drive == null || drive.isEmpty())
				{
					continue;
				}
				Iterator iter2 = drive.keySet().iterator();
				while (iter2.hasNext())
				{
					String option = (String)iter2.next();
					List l = (List)drive.get(option);
					if (field.equals(driveField))
					{
						if (l != null && l.contains(fieldName))
						{
							return false;
						}
					}
					else
					{
						if (l != null && l.contains(fieldName))
						{
							return true;
						}
					}
				}
			}
		}
		if (hidden != null && !hidden.isEmpty())	
		{
			Iterator iter = hidden.keySet().iterator();
			while (iter.hasNext())
			{
				String field = (String)iter.next();
				Map drive = (Map)hidden.get(field);
				if (drive == null || drive.isEmpty())
				{
					continue;
				}
				Iterator iter2 = drive.keySet().iterator();
				while (iter2.hasNext())
				{
					String option = (String)iter2.next();
					List l = (List)drive.get(option);
					if (field.equals(driveField))
					{
						if (l != null && l.contains(fieldName))
						{
							return false;
						}
					}
					else
					{
						if (l != null && l.contains(fieldName))
						{
							return true;
						}
					}
				}
			}
		}
		if (mandatory == null || mandatory.isEmpty())	
		{
			return false;
		}

		Iterator iter = mandatory.keySet().iterator();
		while (iter.hasNext())
		{
			String field = (String)iter.next();
			Map drive = (Map)mandatory.get(field);
			if (drive == null || drive.isEmpty())
			{
				continue;
			}
			Iterator iter2 = drive.keySet().iterator();
			while (iter2.hasNext())
			{
				String option = (String)iter2.next();
				List l = (List)drive.get(option);
				if (field.equals(driveField))
				{
					if (l != null && l.contains(fieldName))
					{
						return false;
					}
				}
				else
				{
					if (l != null && l.contains(fieldName))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * When no option is left for the drive field in any of the three maps, its persisted record is
	 * deleted instead of saved.
	 */
	public void save(String driveField) throws DBException
	{
		Map m1 = null;
		Map m2 = null;
		Map m3 = null;
		if (disabled != null)
		{
			m1 = (Map)disabled.get(driveField);
		}
		if (hidden != null)
		{
			m2 = (Map)hidden.get(driveField);
		}
		if (mandatory != null)
		{
			m3 = (Map)mandatory.get(driveField);
		}
		if ((m1 == null || m1.isEmpty()) && (m2 == null || m2.isEmpty()) && (m3 == null || m3.isEmpty()))
		{
			FieldSetEntity.delete(this, driveField);
		}
		else
		{
			FieldSetEntity.save(this, driveField);
		}
	}

	public boolean delete(String driveField) throws DBException
	{
		// All three clears run before any check, so memory is already cleared even if the database
		// delete then throws.
		boolean flag1 = clearDisabled(driveField);
		boolean flag2 = clearHidden(driveField);
		boolean flag3 = clearMandatory(driveField);

		// Nothing removed means nothing was stored, so the database is not touched.
		if ((!flag1) && (!flag2) && (!flag3))
		{
			return false;
		}
		FieldSetEntity.delete(this, driveField);
		return true;
	}

	public Project getProject()
	{
		return project;
	}

	protected void reset() throws DBException
	{
		// All three prunes run first; any pruning forces a full write below, even when dirty is
		// false.
		boolean flag1 = removeInvalidEntries(disabled);
		boolean flag2 = removeInvalidEntries(hidden);
		boolean flag3 = removeInvalidEntries(mandatory);
		if (flag2 || flag1)
		{
			flag3 = true;
		}

		if (dirty || flag3)
		{
			// A drive field can appear in several maps; the set makes sure each one is saved only
			// once. Only drive fields that still exist after pruning are written here.
			HashSet set = null;
			if (disabled != null && !disabled.isEmpty())
			{
				Iterator iter = disabled.keySet().iterator();
				while (iter.hasNext())
				{
					String field = (String)iter.next();
					if (set == null)
					{
						set = new HashSet();
					}
					if (!set.contains(field))
					{
						set.add(field);
						save(field);
					}
				}
			}
			if (hidden != null && !hidden.isEmpty())
			{
				Iterator iter = hidden.keySet().iterator();
				while (iter.hasNext())
				{
					String field = (String)iter.next();
					if (set == null)
					{
						set = new HashSet();
					}
					if (!set.contains(field))
					{
						set.add(field);
						save(field);
					}
				}
			}
			if (mandatory != null && !mandatory.isEmpty())
			{
				Iterator iter = mandatory.keySet().iterator();
				while (iter.hasNext())
				{
					String field = (String)iter.next();
					if (set == null)
					{
						set = new HashSet();
					}
					if (!set.contains(field))
					{
						set.add(field);
						save(field);
					}
				}
			}
			// Reached only if every save succeeded; a DBException leaves dirty set.
			dirty = false;
		}

	}

	/**
	 * Prunes in place and returns whether anything was removed. Removal goes through the iterators
	 * so the map can change during the walk without a ConcurrentModificationException.
	 */
	private boolean removeInvalidEntries(Map aList)
	{
		boolean flag = false;
		if (aList != null && !aList.isEmpty())
		{
			Iterator iter = aList.keySet().iterator();
			while (iter.hasNext())
			{
				String field = (String)iter.next();
				Field fld = project.getFieldNoCreate(field);
				// Drive fields that are text fields are kept without any check of their options or
				// lists.
				if (fld != null && fld.isTextField())
				{
					continue;
				}
				Map fields = project.getFieldSet().getItems(field);
				// A choice field with no items loses all its rules.
				if (fields == null || fields.isEmpty())
				{
					iter.remove();
					flag = true;
					continue;
				}

				Map drive = (Map)aList.get(field);
				if (drive != null && !drive.isEmpty())
				{
					Iterator iter2 = drive.keySet().iterator();
					while (iter2.hasNext())
					{
						String option = (String)iter2.next();
						// Options that are no longer items of the drive field are dropped, and
						// fields that are no longer enabled are removed from the remaining lists.
						// Emptied lists and option maps stay in place.
						if (!fields.containsKey(option))
						{
							iter2.remove();
							flag = true;
							continue;
						}

						List l = (List)drive.get(option);
						if (l != null && !l.isEmpty())
						{
							Iterator iter3 = l.iterator();
							while (iter3.hasNext())
							{
								String f = (String)iter3.next();
								if (!project.isFieldEnabled(f))
								{
									iter3.remove();
									flag = true;
								}
							}
						}
					}
				}
			}
		}
		return flag;
	}
	/**
	 * Copies two levels deep into new HashMaps and ArrayLists, skipping null or empty option maps
	 * and lists; the field name strings are shared. Returns null when nothing was copied.
	 */
	private Map copyMap(Map aMap)
	{
		Map aList = null;
		if (aMap != null && !aMap.isEmpty())
		{
			aList = new HashMap(aMap.size());
			Iterator iter = aMap.keySet().iterator();
			while (iter.hasNext())
			{
				String field = (String)iter.next();
				Map smap = (Map)aMap.get(field);
				if (smap == null || smap.isEmpty())
				{
					continue;
				}
				Map drive = (Map)aList.get(field);
				if (drive == null)
				{
					drive = new HashMap();
					aList.put(field, drive);
				}

				Iterator iter2 = smap.keySet().iterator();
				while (iter2.hasNext())
				{
					String option = (String)iter2.next();
					List l = (List)smap.get(option);
					if (l == null || l.isEmpty())
					{
						continue;
					}
					List l2 = (List)drive.get(option);
					if (l2 == null)
					{
						l2 = new ArrayList(l.size());
						drive.put(option, l2);
					}
					l2.addAll(l);
				}
			}
		}
		return aList;
	}

	// XORs every character with a repeating five-value key
	private static String decodeString( String aValue )
	{
		// A null argument throws NullPointerException here. The result has the input's length, and
		// applying it twice returns the input, since XOR with the same key value undoes itself.
		char[] data = aValue.toCharArray();

		for ( int i = 0; i < data.length; ++i )
		{
			data[i] = (char)(data[i] ^ 
				((i%5==0?68:i%5==1?91:i%5==2?117:i%5==3?99:11)));
		}

		return new String( data );
	}
}
