/*
 * Holds, for each field, its allowed option values with sort orders, keyed either by the plain
 * field name or by a merged key that also names the parent field values the options depend on. put
 * fills the option maps and, for dependent entries, records parent and second-parent links plus
 * the reverse child sets. getOptions reads the options back sorted by order. The three relation
 * maps start null and are created lazily, so every reader checks for null. load clears all state
 * before delegating to FieldSetEntity, and save delegates to it directly.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldSetEntity;
import com.normenix.util.CollectionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FieldSet
{
	private Project project;
	private Map items; //key -> (option -> order)
	private Map parents; //name -> parent name
	private Map secondParents; //name -> second parent name
	private Map children; //parent name -> set of child names
	
	public FieldSet(Project project)
	{
		this.project = project;
		items = new HashMap();
	} //end init

	/**
	 * Makes this set mirror the source: items are filled by CollectionUtil.clone, and each
	 * relation map is created sized to the source's map when first needed, or cleared when the
	 * source has none, so no stale links remain.
	 */
	public void clone(FieldSet mergeSource)
	{
		CollectionUtil.clone(mergeSource.items, items);
		
		if (mergeSource.parents != null) {
			if (parents == null) {
				parents = new HashMap(mergeSource.parents.size());
			}
			CollectionUtil.clone(mergeSource.parents, parents);
		} else if (parents != null) {
			parents.clear();
		}

		if (mergeSource.secondParents != null) {
			if (secondParents == null) {
				secondParents = new HashMap(mergeSource.secondParents.size());
			}
			CollectionUtil.clone(mergeSource.secondParents, secondParents);
		} else if (secondParents != null) {
			secondParents.clear();
		}

		if (mergeSource.children != null) {
			if (children == null) {
				children = new HashMap(mergeSource.children.size());
			}
			CollectionUtil.clone(mergeSource.children, children);
		} else if (children != null) {
			children.clear();
		}
	} //end clone

	public void load() throws DBException
	{
		// Clears items and any relation maps first, so the entity loader starts from an empty set
		// instead of adding to old entries.
		items.clear();
		if (parents != null) {
			parents.clear();
		}
		if (secondParents != null) {
			secondParents.clear();
		}
		if (children != null) {
			children.clear();
		}
		FieldSetEntity.load(this);
	} //end load

	public void save() throws DBException
	{
		FieldSetEntity.save(this);
	} //end save
	
	public Project getProject()
	{
		return project;
	} //end getProject

	public Set getNames()
	{
		Set names = items.keySet();
		return names == null ? new HashSet() : names;
	} //end getNames

	public String[] getOptions(String name)
	{
		return getOptions(name, null, null, null, null);
	}

	public String[] getOptions(String name, String parentName, String parentIvalue
			, String secondParentName, String secondParentIvalue)
	{
		// Builds the same merged key that put uses, so callers must pass the same parent names and
		// values used when storing.
		String key = mergeKey(name, parentName, parentIvalue, secondParentName, secondParentIvalue);
		Map ivalues = (Map)items.get(key);
		if (ivalues == null || ivalues.isEmpty()) {
			// A missing or empty entry is removed from items as a side effect and yields null, not
			// an empty array.
			items.remove(key);
			return null;
		}
		
		// Orders options by their stored Integer order; for example {"b"=1,"a"=2} gives ["b","a"].
		TreeMap sorted = new TreeMap();
		for (Iterator i = ivalues.keySet().iterator(); i.hasNext();) {
			String ivalue = (String)i.next();
			if (ivalue != null) {
				sorted.put(ivalues.get(ivalue), ivalue);
			}
		}
		return (String[])sorted.values().toArray(new String[0]);
	}

	public boolean contains(String key)
	{
		// Matches either a full item key or a field name that has a first or second parent link.
		return items.containsKey(key) || (parents != null && parents.containsKey(key))
		|| (secondParents != null && secondParents.containsKey(key));
	} //end contains

	public Map getItems(String name)
	{
		return (Map)items.get(name);
	}

	public String getParent(String name)
	{
		return parents != null ? (String)parents.get(name) : null;
	}

	public String getParent2(String name)
	{
		return secondParents != null ? (String)secondParents.get(name) : null;
	}

	public Set getChildren(String name)
	{
		return children != null ? (Set)children.get(name) : null;
	}

	//overwrites if record exists; name won't be part of child names if it doesn't depend on anything
	public void put(String baseName, String ivalue, int order
			, String parentFieldName, String parentIvalue
			, String secondParentFieldName, String secondParentIvalue)
	{
		// Entries are recorded only when Project.stage is 0; in that case a null option value is
		// ignored.
		if (Project.stage == 0 && ivalue == null) {
			return;
		}
		String name = Project.stage == 0
				? mergeKey(baseName, parentFieldName, parentIvalue
						, secondParentFieldName, secondParentIvalue)
				: ivalue;
		if (Project.stage == 0) {
			// A parent link is kept only when both name and value are given, the same condition
			// mergeKey uses. Example: put("city","Paris",2,"country","FR",null,null) stores order
			// 2 under "city\ncountry\nFR", maps city to country and adds city to country's
			// children.
			if (parentFieldName != null && parentIvalue != null) {
				if (parents == null) {
					parents = new HashMap();
				}
				parents.put(baseName, parentFieldName);
				
				if (children == null) {
					children = new HashMap();
				}
				Set childSet = (Set)children.get(parentFieldName);
				if (childSet == null) {
					childSet = new HashSet();
					children.put(parentFieldName, childSet);
				}
				childSet.add(baseName);
			}
			if (secondParentFieldName != null && secondParentIvalue != null) {
				if (secondParents == null) {
					secondParents = new HashMap();
				}
				secondParents.put(baseName, secondParentFieldName);

				if (children == null) {
					children = new HashMap();
				}
				Set childSet = (Set)children.get(secondParentFieldName);
				if (childSet == null) {
					childSet = new HashSet();
					children.put(secondParentFieldName, childSet);
				}
				childSet.add(baseName);
			}
		}

		Map ivalues = Project.stage == 0
				? (Map)items.get(name)
				: null;
		if (Project.stage == 0) {
			if (ivalues == null) {
				ivalues = new HashMap();
				items.put(name, ivalues);
			} 
			// An option that already exists under this key has its order overwritten.
			ivalues.put(ivalue, new Integer(order));
		}
	} //end put
	
	public static String mergeKey(String baseName
			, String parentFieldName, String parentIvalue, String secondParentFieldName
			, String secondParentIvalue)
	{
		// Joins the base name and each complete name/value pair with newline separators; a pair
		// with a null part is left out, so the key stays simple.
		StringBuffer buf = new StringBuffer(baseName);
		if (parentFieldName != null && parentIvalue != null) {
			buf.append('\n');
			buf.append(parentFieldName);
			buf.append('\n');
			buf.append(parentIvalue);
		}
		if (secondParentFieldName != null && secondParentIvalue != null) {
			buf.append('\n');
			buf.append(secondParentFieldName);
			buf.append('\n');
			buf.append(secondParentIvalue);
		}
		return buf.toString();
	} //end mergeKey

	/**
	 * Returns five slots: base, first pair name and value, second pair name and value.
	 */
	public static String[] splitKey(String key)
	{
		int i1 = key.indexOf('\n');
		if (i1 == -1) {
			return new String[]{key, null, null, null, null};
		}
		int i2 = key.indexOf('\n', i1 + 1);
		int i3 = i2 != -1 ? key.indexOf('\n', i2 + 1) : -1;
		int i4 = i3 != -1 ? key.indexOf('\n', i3 + 1) : -1;
		// A key with one pair, such as "city\ncountry\nFR", has no third newline and yields
		// ["city","country","FR",null,null].
		if (i3 == -1 || i4 == -1) {
			return new String[]{key.substring(0, i1), key.substring(i1 + 1, i2),
					key.substring(i2 + 1),  null, null};
		}
		return new String[]{key.substring(0, i1), key.substring(i1 + 1, i2),
				key.substring(i2 + 1, i3), key.substring(i3 + 1, i4), key.substring(i4 + 1)};
	} //end splitKey

	public static boolean isCombinedKey(String key)
	{
		return key != null && key.indexOf('\n') != -1;
	}

	public static boolean isSimpleKey(String key)
	{
		return key != null && key.indexOf('\n') == -1;
	}

	public static String getCombinedKeyFieldName(String key)
	{
		if (key == null || key.indexOf('\n') == -1) {
			return null;
		}
		return key.substring(0, key.indexOf('\n'));
	}
	
	public void setOrder(String fieldName, String ivalue, int order)
	{
		if (ivalue == null) {
			return;
		}
		
		// Only updates an option map that already exists under the exact key; it never creates
		// one.
		Map ivalues = (Map)items.get(fieldName);
		if (ivalues != null) {
			ivalues.put(ivalue, new Integer(order));
		}
	}

	public void clearBase()
	{
		// Removes every simple key, keeping only dependent entries whose key contains a newline.
		for (Iterator i = items.keySet().iterator(); i.hasNext();) {
			if (((String)i.next()).indexOf('\n') == -1) {
				i.remove();
			}
		}
	} //end clearBase

	public void clearDependency(String parentFieldName)
	{
		// Drops combined keys whose leading segment equals the argument; simple keys and keys that
		// start with a newline are kept because i1 must be positive.
		for (Iterator i = items.keySet().iterator(); i.hasNext();) {
			String name = (String)i.next();
			int i1 = name.indexOf('\n');
			if (i1 > 0 && name.substring(0, i1).equals(parentFieldName)) {
				i.remove();
			}
		}
		// Also removes the argument's own parent links and removes it from every child set.
		if (parents != null) {
			parents.remove(parentFieldName);
		}
		if (secondParents != null) {
			secondParents.remove(parentFieldName);
		}
		if (children != null) {
			for (Iterator i = children.values().iterator(); i.hasNext();) {
				Set childSet = (Set)i.next();
				if (childSet != null) {
					childSet.remove(parentFieldName);
				}
			}
		}
	} //end clearDependency
	
} //end class
