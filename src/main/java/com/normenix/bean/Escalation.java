/*
 * Holds a project's escalation rules: for each pair of key values, a list of lead times in
 * minutes, each mapped to a delivery channel. Rules live in a two-level map of HashMaps ending in
 * TreeMaps. put fills that map, get reads it back and iterator flattens it, while AssignmentEntity
 * persists it on load and save. In reset, the dirty flag set by clone and the result of
 * Assignment.syncProject decide whether a save is needed.
 */
package com.normenix.bean;

import com.normenix.persistence.AssignmentEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class Escalation {
	private Project project;
	private String fieldName;
	private String field2Name;
	/**
	 * The outer key is the first key value, or null when no second value is given. The inner key
	 * is the second value, or the first value when the outer key is null. Each leaf TreeMap maps a
	 * negated lead in minutes to a channel.
	 */
	private HashMap entries;
	/**
	 * Set by clone when it copies a non-null field name, and cleared by reset after a save.
	 */
	private boolean dirty = false;
	
	public Escalation(Project project) {
		this.project = project;
		entries = new HashMap();
	}

	/**
	 * Copies both field names and rebuilds entries with new inner HashMaps and TreeMaps, so later
	 * puts on either object do not reach the other's nested maps. Null inner maps in the source
	 * are skipped.
	 */
	public void clone(Escalation source) {
		fieldName = source.fieldName;
		field2Name = source.field2Name;
		if ((fieldName != null) || (field2Name != null))
			dirty = true;
		
		// Entries
		entries.clear();
		Iterator itf = source.entries.keySet().iterator();
		while (itf.hasNext()) {
			String f = (String) itf.next();
			HashMap fs = (HashMap) source.entries.get(f);
			if (fs == null)
				continue;
			
			HashMap ts = (HashMap) entries.get(f);
			if (ts == null) {
				ts = new HashMap();
				entries.put(f, ts);
			}
			
			Iterator its = fs.keySet().iterator();
			while (its.hasNext()) {
				String s = (String) its.next();
				TreeMap esc = (TreeMap) fs.get(s);					
				if (esc == null)
					continue;
					
				TreeMap ec = (TreeMap) ts.get(s);
				if (ec == null) {
					ec = new TreeMap();
					ts.put(s, ec);
				}
				ec.putAll(esc);
			}
		}
	}
	
	public void load() throws DBException {
		// Cleared first so the rows read by AssignmentEntity.load replace the earlier entries
		// instead of merging with them.
		entries.clear();
		AssignmentEntity.load(this);
	}
	
	public void save() throws DBException {
		AssignmentEntity.save(this);
	}
	
	/**
	 * Returns false without saving when esc is null or equal to this escalation. Otherwise it
	 * saves esc and takes over its names and its entries map itself, so both objects then share
	 * one map.
	 */
	public boolean update(Escalation esc) throws DBException {
		if ((esc == null) || equals(esc))
			return false;
		
		AssignmentEntity.save(esc);
		
		fieldName = esc.fieldName;
		field2Name = esc.field2Name;
		entries = esc.entries;
		
		return true;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public String getField2Name() {
		return field2Name;
	}

	public void setFieldName(String n) {
		fieldName = n;
	}
	
	public void setField2Name(String n) {
		field2Name = n;
	}
	
	public void put(String field1Value, int lead, String channel) {
		put(null, field1Value, lead, channel);
	}
	
	public void put(String field1Value, String field2, int lead, String channel) {
		// Zero leads, null channels and calls with both keys null are ignored, which is why get
		// and iterator never see a zero lead.
		if ((lead == 0) || (channel == null) || ((field1Value == null) && (field2 == null)))
			return;
		HashMap csmap;
		TreeMap esc;
		// With no second value, the rule is filed under the null outer key with the first value as
		// inner key; for example, put("high", 30, "mail") lands at entries[null]["high"].
		if (field2 == null) {
			csmap = (HashMap) entries.get(field2);
			if (csmap == null) {
				csmap = new HashMap();
				entries.put(field2, csmap);
			}
			esc = (TreeMap) csmap.get(field1Value);
			if (esc == null) {
				esc = new TreeMap();
				csmap.put(field1Value, esc);
			}
			// The lead is negated so the TreeMap's ascending order lists the longest lead first:
			// leads 30 and 1440 become keys -1440 and -30.
			esc.put(new Integer(-lead), channel);
		}
		else {
			csmap = (HashMap) entries.get(field1Value);
			if (csmap == null) {
				csmap = new HashMap();
				entries.put(field1Value, csmap);
			}
			esc = (TreeMap) csmap.get(field2);
			if (esc == null) {
				esc = new TreeMap();
				csmap.put(field2, esc);
			}
			esc.put(new Integer(-lead), channel);
		}
	}
	
	/**
	 * Uses the same key layout as put and returns the lead-to-channel TreeMap, or null when none
	 * exists.
	 */
	public TreeMap get(String field1Value, String field2) {
		if (field2 == null) {
			HashMap csmap = (HashMap) entries.get(field2);
			if (csmap != null)
				return (TreeMap) csmap.get(field1Value);
		}
		else {
			HashMap csmap = (HashMap) entries.get(field1Value);
			if (csmap != null)
				return (TreeMap) csmap.get(field2);
		}
		return null;
	}

	/**
	 * Returns the index-th rule, counting from 1 in longest-lead-first order, as lead amount, unit
	 * and channel. Index 0, or an index past the end, leaves only an empty lead.
	 */
	public String[] get(String field1Value, String field2, int index) {
		// [lead, units, channel]
		String[] lac = new String[3];
		TreeMap esc = get(field1Value, field2);
		if (esc != null) {
			Iterator it = esc.keySet().iterator();
			int i = 0;
			Integer c = null;
			// After the loop, i equals index only if the map has at least index keys, and c then
			// holds the index-th key.
			while (it.hasNext() && (i < index)) {
				c = (Integer) it.next();
				i++;
			}
			// Picks the largest whole unit: 2880 minutes gives 2 days, 120 gives 2 hours, and 90
			// stays 90 minutes.
			if ((i == index) && (c != null)) {
				int l = -c.intValue();
				int d = l / (60 * 24);
				if ((d * 60 * 24) == l) {
					lac[0] = (d != 0) ? (String.valueOf(d)) : ("");
					lac[1] = "days";
				}
				else {
					int h = l / 60;
					if ((h * 60) == l) {
						lac[0] = (h != 0) ? (String.valueOf(h)) : ("");
						lac[1] = "hours";
					}
					else {
						lac[0] = (l != 0) ? (String.valueOf(l)) : ("");
						lac[1] = "minutes";
					}
				}
				String channel = (String) esc.get(c);
				lac[2] = channel;
				return lac;
			}
		}
		
		lac[0] = "";
		return lac;
	}
	
	/**
	 * Compares names with StringUtil.equals and entries with map equality, which descends through
	 * the nested HashMaps and TreeMaps.
	 */
	public boolean equals(Escalation esc) {
		if (this == esc)
			return true;
		return ((esc != null) && StringUtil.equals(esc.fieldName, fieldName) && StringUtil.equals(esc.field2Name, field2Name)
			&& esc.entries.equals(entries));
	}
	
	public Project getProject() {
		return project;
	}
	
	// Returns an iterator over the escalation details.
	// Each escalation detail is a String[4] holding the two keys,
	// the lead time and the delivery channel
	public Iterator iterator() {
		// The detail arrays are used as HashMap keys, so the iteration order is unspecified.
		HashMap map = new HashMap();
		
		// If neither field is set, drop all entries
		if (fieldName == null) {
			if (field2Name == null)
				entries.clear();
		}

		// Go through each escalation detail
		
		Iterator it = entries.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			
			 // Skip the place holders
			HashMap csmap = (HashMap) entries.get(key);
			if ((csmap == null) || csmap.isEmpty())
				continue;
			
			Iterator it2 = csmap.keySet().iterator();
			while (it2.hasNext()) {
				String key2 = (String) it2.next();
				
				 // Skip the place holders
				TreeMap esc = (TreeMap) csmap.get(key2);
				if ((esc == null) || esc.isEmpty())
					continue;
				
				Iterator it3 = esc.keySet().iterator();
				while (it3.hasNext()) {
					Integer lead = (Integer) it3.next();
					String channel = (String) esc.get(lead);
					int lv = 0;
					if (lead == null)
						lv = 0;
					else lv = lead.intValue();
					
				// Skip entries without an action/delivery channel
					if ((channel == null) || (lv == 0) || ((key == null) && (key2 == null)))
						continue;
					
					// The key layout depends on which fields are set
					String[] elc = null;
					// With only fieldName set, the inner key (the first value, stored under the
					// null outer key) goes into slot 0; with only field2Name set, it goes into
					// slot 1. The neither-set case cannot reach here because entries were cleared
					// above. String.valueOf(-lv) turns the stored key back into the positive lead
					// in minutes.
					if ((fieldName != null) && (field2Name != null))
						elc = new String[] { key, key2, String.valueOf(-lv), channel };
					else if (fieldName != null)
						elc = new String[] { key2, null, String.valueOf(-lv), channel };
					else if (field2Name != null)
						elc = new String[] { null, key2, String.valueOf(-lv), channel };
					
					map.put(elc, null);
				}
			}
		}
		return map.keySet().iterator();
	}
	
	protected void reset() throws DBException {
		// Saves when clone marked the object dirty or when Assignment.syncProject returns true.
		// dirty is cleared only after save returns, since a DBException skips that line.
		boolean sync = Assignment.syncProject(project, fieldName, field2Name, entries);
		if (dirty || sync) {
			save();
			dirty = false;
		}
	}
	
	private static String xorDecode(String s) {
		char[] chars = s.toCharArray();
		int loopStart = 0;
		int loopEnd = chars.length;
		if (loopStart < loopEnd) {
			boolean loopEntryCond = true;
			while (true) {
				char c;
				if (loopEntryCond) {
					if (loopStart < loopEnd) {
						loopEntryCond = false;
						continue;
					}
					break;
				}
				switch (loopStart % 5) {
				case 0:
					c = 37;
					break;
				case 1:
					c = 77;
					break;
				case 2:
					c = 111;
					break;
				case 3:
					c = 30;
					break;
				default:
					c = 123;
					break;
				}
				chars[loopStart] = (char) (chars[loopStart] ^ c);
				loopStart++;
				loopEntryCond = true;
			}
		}
		return new String(chars);
	}

}
