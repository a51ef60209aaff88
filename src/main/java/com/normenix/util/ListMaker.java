/*
 * Builds HTML <option> markup for select lists from value arrays, optional display texts, a Field,
 * a Label or a Collection. Public overloads normalize inputs and dispatch on the selection's type.
 * A null or String selection goes to a single-selection builder, and a String[] goes to a
 * multi-selection builder that emits the selected options first. Any other type logs a warning and
 * yields an empty string. Values and texts are escaped through HtmlParser, and selections are
 * matched case-insensitively.
 */
package com.normenix.util;

import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.Iterator;

public final class ListMaker {
	
	public static final String EMPTY = 
		"";
	
	public static final String makeOptionList(
			String[] values) {
		return makeOptionList(values, null, null);
	}
	
	public static final String makeOptionList(Label label,
			String[] values) {
		return makeOptionList(label, values, null);
	}
	
	public static final String makeOptionList(
			String[] values,
			Object selectedValues) {
		return makeOptionList(values, null, selectedValues);
	}
	
	/**
	 * The Field supplies values and texts as parallel arrays; a null field yields EMPTY.
	 */
	public static final String makeOptionList(Field field,
			Object selectedValues) {
		if (field==null)
			return EMPTY;
		
		return ListMaker.makeOptionList(
				field.getValue(),
				field.getText(),
				selectedValues);
	}
	
	public static final String makeOptionList(
			String[] values, String[] texts,
			Object selectedValues) {
		// Output is empty only when there is nothing to list and nothing selected. With null
		// values but a selection, an empty array lets the builder still emit the selected value.
		if ((values==null || values.length==0) &&
				selectedValues==null)
			return EMPTY;
		
		if (values==null && selectedValues!=null)
			values = new String[0];
		
		if (selectedValues==null) {
			return buildOptions(values, texts,
					(String) null);
		} else if (selectedValues instanceof String) {
			return buildOptions(values, texts,
					(String) selectedValues);
		} else if (selectedValues instanceof String[]) {
			return buildSelectedOptions(values, texts,
					(String[]) selectedValues);
		} else {
			Log.warn("Selected values are neither a String nor a String array");
		}
		
		return EMPTY;
	}
	
	public static final String makeOptionList(Label label,
			String[] values, Object selectedValues) {
		return makeOptionList(label, null, values, selectedValues);
	}
	
	/**
	 * Each option's visible text comes from label.get(value, formId), so a "value/formId" label
	 * overrides the plain one. The label must be non-null whenever any option is built.
	 */
	public static final String makeOptionList(Label label,
			String formId, String[] values, Object selectedValues) {
		if ((values==null || values.length==0) &&
				selectedValues==null)
			return EMPTY;
		
		if (values==null && selectedValues!=null)
			values = new String[0];
		
		if (selectedValues==null) {
			return buildLabeledOptions(label, formId,
					values, (String) null);
		} else if (selectedValues instanceof String) {
			return buildLabeledOptions(label, formId,
					values, (String) selectedValues);
		} else if (selectedValues instanceof String[]) {
			return buildLabeledSelectedOptions(label, formId,
					values, (String[]) selectedValues);
		} else {
			Log.warn("Selected values are neither a String nor a String array");
		}
		
		return EMPTY;
	}
	
	/**
	 * Null elements are skipped. Each element's toString() serves as both value and text, and
	 * nothing is marked selected.
	 */
	public static String makeOptionList(Collection collection) {
		if (collection==null || collection.isEmpty())
			return EMPTY;
		
		Iterator it = collection.iterator();
		StringBuffer buffer = new StringBuffer();
		
		while (it.hasNext()) {
			Object object = it.next();
			
			if (object==null)
				continue;
			
			String value = object.toString();
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(value))
					.append('\"').append('>').append(HtmlParser.escapeTag(value)).append("</option>");
		}
		return buffer.toString();
	}
	
	private static String buildOptions(String[] values,
			String[] texts, String selectedValue) {
		// Texts are used only when there are at least as many as values; otherwise each value is
		// shown as its own text.
		if (texts==null || texts.length<values.length)
			texts = values;
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (values[i]==null)
				continue;
			
			// equalsIgnoreCase returns false for a null selection, so no option is marked when
			// nothing is selected.
			String selectedStr = values[i].equalsIgnoreCase(selectedValue)?
					" selected":
					EMPTY;
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(values[i]))
					.append('\"').append(selectedStr)
					.append('>').append(HtmlParser.escapeTag(texts[i]))
					.append("</option>");
		}
		
		// A selection absent from the values still gets an option, so the current choice stays
		// visible. Its attribute keeps the raw value, while its visible text passes through
		// MaskingUtil.maskEmail.
		if (selectedValue!=null &&
				indexOfIgnoreCase(values, selectedValue)==-1) {
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(selectedValue))
					.append('\"').append(" selected")
					.append('>').append(HtmlParser.escapeTag(MaskingUtil.maskEmail(selectedValue)))
					.append("</option>");
		}
		
		return buffer.toString();
	}
	
	private static String buildLabeledOptions(Label label,
			String formId, String[] values, String selectedValue) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (values[i]==null)
				continue;
			
			String selectedStr = values[i].equalsIgnoreCase(selectedValue)?
					" selected":
					EMPTY;
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(values[i]))
					.append('\"').append(selectedStr)
					.append('>').append(HtmlParser.escapeTag(label.get(values[i], formId)))
					.append("</option>");
		}
		
		// Here the unmatched selection's text comes from the label lookup instead of being masked.
		if (selectedValue!=null &&
				indexOfIgnoreCase(values, selectedValue)==-1) {
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(selectedValue))
					.append('\"').append(" selected")
					.append('>').append(HtmlParser.escapeTag(label.get(selectedValue, formId)))
					.append("</option>");
		}
		
		return buffer.toString();
	}
	
	private static String buildSelectedOptions(String[] values,
			String[] texts, String[] selectedValues) {
		if (texts==null || texts.length<values.length)
			texts = values;
		
		StringBuffer buffer = new StringBuffer();
		// Selected options come first, in selection order. Selections not found in values are
		// dropped, unlike in the single-selection builder. Two selections matching the same value
		// each emit an option.
		for (int i = 0; i < selectedValues.length; i++) {
			if (selectedValues[i]==null)
				continue;
			
			int index = indexOfIgnoreCase(values, selectedValues[i]);
			if (index==-1)
				continue;
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(values[index]))
					.append('\"').append(" selected")
					.append('>').append(HtmlParser.escapeTag(texts[index]))
					.append("</option>");
		}
		// The remaining values follow in their own order, skipping any already emitted as
		// selected.
		for (int i = 0; i < values.length; i++) {
			if (values[i]==null ||
					indexOfIgnoreCase(selectedValues, values[i])!=-1)
				continue;
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(values[i]))
					.append('\"').append('>')
					.append(HtmlParser.escapeTag(texts[i]))
					.append("</option>");
		}
		
		return buffer.toString();
	}
	
	private static String buildLabeledSelectedOptions(Label label,
			String formId, String[] values, String[] selectedValues) {
		int index;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < selectedValues.length; i++) {
			if (selectedValues[i]==null)
				continue;
			
			index = indexOfIgnoreCase(values, selectedValues[i]);
			if (index==-1)
				continue;
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(values[index]))
					.append('\"').append(" selected")
					.append('>').append(HtmlParser.escapeTag(label.get(values[index], formId)))
					.append("</option>");
		}
		for (int i = 0; i < values.length; i++) {
			if (values[i]==null ||
					indexOfIgnoreCase(selectedValues, values[i])!=-1)
				continue;
			buffer.append("<option value=\"").append(HtmlParser.escapeQuotation(values[i]))
					.append('\"').append('>')
					.append(HtmlParser.escapeTag(label.get(values[i], formId)))
					.append("</option>");
		}
		
		return buffer.toString();
	}
	
	/**
	 * Returns the first case-insensitive match or -1. The value must be non-null because it is the
	 * receiver, and null array entries never match.
	 */
	private static int indexOfIgnoreCase(
			String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (value.equalsIgnoreCase(values[i]))
				return i;
		}
		return -1;
	}
	
	// XOR-decodes an obfuscated string literal
	private static String decrypt(String code) {
		char[] array = code.toCharArray(); 
		int i = 0;
		do {
			array[i] ^= (i%5==0?'@':
				i%5==1?'O':
					i%5==2?'w':
						i%5==3?'\t':
							'X');
			i++;
		} while (i < array.length);
		return new String(array);
	}
}
