/*
 * Keeps a value-to-text map and rebuilds the inherited Field arrays from it lazily. add, remove,
 * clear, and the set overloads that take a Map or a Set only mark the map dirty. The next getValue
 * or getText turns the entries into sorted value and text arrays through SortedField and stores
 * them with super.set. The String-array set works the other way: it stores the arrays directly and
 * refills the map from them.
 */
package com.normenix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A string field with values that changes dynamically
 * 
 */
public class DynamicField extends Field {

	private Map valueMap;
	/**
	 * True when valueMap has changed since the Field arrays were last rebuilt.
	 */
	private boolean dirty = false;

	
	public DynamicField() {
		super();
	}
	
	public DynamicField(String name) {
		super(name);
	}


	
	// keys of the value map, in no particular order
	public Set getValueList() {
		if (valueMap == null)
			return null;
		return valueMap.keySet();
	}

	/**
	 * Rebuilds the sorted value and text arrays from the value map when it
	 * has changed
	 */
	public String[] getValue() {
		if (dirty) {
			if (valueMap == null || valueMap.isEmpty())
				super.set((String[])null);
			else {
				Set entries = valueMap.entrySet();
				String[] value = new String[entries.size()];
				String[] text = new String[entries.size()];
				int i = 0;					
				for (Iterator itr = entries.iterator(); itr.hasNext();){
					Map.Entry entry = (Map.Entry) itr.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					value[i] = key;
					// A null text falls back to the value, so every value has a display string.
					text[i++] = val == null ? key : val;
				}
				// sort values
				SortedField sortField = new SortedField(value, text);
				super.set(sortField.getValue(), sortField.getText());
			}
			dirty = false;
		}
		return super.getValue();
	}

	/**
	 * Rebuilds the arrays first when the value map has changed
	 */
	public String[] getText() {
		if (dirty)
			getValue();
		return super.getText();
	}

	public void add(String value) {
		add(value, value);
	}

	public void add(String value, String text) {
		if (value == null)
			return;
		if (valueMap == null)
			valueMap = new HashMap();
		// note: defensive strategy to trim value, in that '123 ' is different from '123'
		String trimValue = value.trim();
		// Keys are stored trimmed, so ' 12 ' and '12' share one entry. The text is kept as given,
		// and a repeated value replaces its earlier text.
		valueMap.put(trimValue, text);
		dirty = true;
	}

	public String getText(String value) {
		if (value == null || valueMap == null)
			return value;
		// Returns null for a value missing from the map, but returns the value itself when no map
		// exists. The lookup does not trim.
		return (String) valueMap.get(value);
	}

	public void remove(String value) {
		if (valueMap == null || value == null)
			return;
		valueMap.remove(value);
		dirty = true;
	}

	public void clear() {
		if (valueMap != null) {
			valueMap.clear();
			dirty = true;
		}
	}
	
	public void set(Map value) {
		// The caller's map is kept by reference, not copied.
		this.valueMap = value;
		dirty = true;
	}

	public void set(Set set) {
		if (set == null)
			return;
		// Each element must be a String and becomes its own text. A null set leaves the current
		// map untouched.
		valueMap = new HashMap(set.size());
		for (Iterator itr = set.iterator(); itr.hasNext();) {
			String value = (String) itr.next();
			valueMap.put(value, value);
		}
		dirty = true;
	}

	public void set(String[] values) {
		set(values, null);
	}

	public void set(String[] values, String[] texts) {
		// The arrays go to Field at once and dirty is cleared. The add loop below then sets dirty
		// again for any non-null value, so the next getValue rebuilds sorted arrays from the
		// trimmed map.
		super.set(values, texts);
		if (valueMap != null)
			valueMap.clear();
		dirty = false;
		if (values == null)
			return;
		// Texts are used only when both arrays have the same length. Otherwise each value serves
		// as its own text.
		boolean useText = texts != null && texts.length == values.length;
		for (int i = 0; i < values.length; i++) {
			if (useText)
				add(values[i], texts[i]);
			else
				add(values[i]);
		}
	}

	public boolean contains(String value) {
		if (valueMap == null)
			return false;
		return valueMap.containsKey(value);
	}

	public boolean isEmpty() {
		return valueMap == null || valueMap.isEmpty();
	}

	public static void main(String[] args) {
		DynamicField field = new DynamicField("test");
		field.add((String)null);
	}
	
	private static String xorDecode(String input){
		char[] ca = input.toCharArray();
		int strLen = ca.length;
		for (int i = 0; i < strLen; i++)
			ca[i] = (char)(ca[i] ^ (i %5 == 0 ? 0x51 : (
									  i %5 == 1 ? 0x72 : (
									  	i%5 == 2 ? 0x4D : (
									  		i % 5 == 3 ? 0x63 : 0x64)))));
		return new String(ca);
	}
}
