/*
 * Builds the HTML form fragment for editing one field definition by filling placeholders in one of
 * two templates, both read once when the class loads. make chooses the extended template when
 * preparation is true, and the plain one otherwise. It then replaces label, identity, checkbox,
 * visibility, default-value and option-list placeholders one at a time through StringUtil.replace.
 * Each call returns the fully substituted string and shares no state beyond the two loaded
 * templates.
 */
package com.normenix.util;

import com.normenix.util.log.Log;

public class ItemMover
{
	private final static String labelToken = "%LABEL%";
	private final static String hrefToken = "%HREF%";
	private final static String titleToken = "%TITLE%";
	private final static String classToken = "%CLASS%";
	private final static String idToken = "%ID%";
	private final static String styleToken = "%STYLE%";
	private final static String sizeToken = "%SIZE%";
	private final static String typeToken = "%TYPE%";
	private final static String rowToken = "%ROWS%";
	private final static String columnToken = "%COLS%";
	private final static String defaultToken = "%DEFAULT%";
	private final static String emptyToken = "%EMPTY%";
	private final static String plainTemplatePath = "templates/field.html";
	private final static String extendedTemplatePath = "templates/field-extended.html";
	private static String plainTemplate;
	private static String extendedTemplate;
	
	// XORs each character with a repeating five-value key; the first character is always processed.
	private static String decryptString(String s) {
		char[] a = s.toCharArray();
		int len = a.length;
		int i = 0;
		do {
			// The key value is picked by the character's position modulo 5, so the key repeats
			// every five characters.
			a[i] ^= (i%5==0)?0x25:(i%5==1)?0x57:(i%5==2)?0x0b:(i%5==3)?0x1f:0x4a;
			i++;
		} while (i < len);
		return new String(a);
	}
	
	static {
		// Runs once when the class initialises. If either read fails, the error is only logged and
		// the template fields keep whatever was assigned before the failure, possibly null.
		try {
			plainTemplate = FileUtil.read("templates/field.html",null);
			extendedTemplate = FileUtil.read("templates/field-extended.html",null);
		} catch (Exception e) {Log.error(e);}
	}
		
/**
 * Passes rows 0 and null for the select fields, tags and responsible value, so neither responsible
 * option list is filled.
 */
public static String make(Label label,Field field,boolean ableToDelete,String fieldId,String fid,boolean preparation,String separator)
{
	return make(label,field,ableToDelete,fieldId,fid,preparation,separator,0,null,null,null,null,null);
}//End of make().

public static String make(Label label,Field field,boolean ableToDelete,String fieldId,String fid,boolean preparation,String separator,
int rows,Field notSelByResp,Field selByResp,String respTag,String fieldTag,String responsible)
{
	// A null fieldId becomes empty, and an empty fieldId is what makes the deletable checkbox
	// appear further down.
	if(fieldId==null) {
		fieldId="";
	}
	String fieldName=field.getName();
	String[]entry=field.getValue();
	// Only the label texts are escaped here; the field name, fid, fieldId and separator are
	// inserted into the template unescaped.
	String idAttributePrefix=HtmlParser.escapeQuotation(label.get("deletable"));
	String nameAttributePrefix=HtmlParser.escapeQuotation(label.get("no.email"));
	String escapeQuotation=HtmlParser.escapeQuotation(label.get("name"));
	String escapeQuotation2=HtmlParser.escapeQuotation(label.get("default"));
	String escapeQuotation3=HtmlParser.escapeQuotation(label.get("values"));
	String replace;
	// The extended template also carries type, rows and size labels, so it gets three more label
	// substitutions than the plain one.
	if(preparation) {
		String escapeQuotation4=HtmlParser.escapeQuotation(label.get("type"));
		String escapeQuotation5=HtmlParser.escapeQuotation(label.get("rows"));
		String escapeQuotation6=HtmlParser.escapeQuotation(label.get("size"));
		replace=StringUtil.replace(extendedTemplate,"%LABEL_NAME%",escapeQuotation);
		replace=StringUtil.replace(replace,"%LABEL_TYPE%",escapeQuotation4);
		replace=StringUtil.replace(replace,"%LABEL_ROWS%",escapeQuotation5);
		replace=StringUtil.replace(replace,"%LABEL_DEFAULT%",escapeQuotation2);
		replace=StringUtil.replace(replace,"%LABEL_VALUES%",escapeQuotation3);
		replace=StringUtil.replace(replace,"%LABEL_SIZE%",escapeQuotation6);
	}else {
		replace=StringUtil.replace(plainTemplate,"%LABEL_NAME%",escapeQuotation);
		replace=StringUtil.replace(replace,"%LABEL_DEFAULT%",escapeQuotation2);
		replace=StringUtil.replace(replace,"%LABEL_VALUES%",escapeQuotation3);
	}
	replace=StringUtil.replace(replace,"%SEPARATOR%",separator);
	replace=StringUtil.replace(replace,"%FIELD%",fieldName);
	replace=StringUtil.replace(replace,"%FID%",fid);
	replace=StringUtil.replace(replace,"%FIELD_ID%",fieldId);
	String idAttribute="";
	// The deletable checkbox is built only when fieldId is empty. For example, field name "status"
	// with ableToDelete true yields the deletable label followed by <input type="checkbox"
	// name="deletable_status" value="true" checked>.
	if(fieldId.length()==0) {
		String deleteFlag=ableToDelete?" checked":"";
		idAttribute=new StringBuffer(idAttributePrefix).append(" <input type=\"checkbox\" name=\"deletable_").append(fieldName)
				.append("\" value=\"true\"").append(deleteFlag).append('>').toString();
	}
	replace=StringUtil.replace(replace,"%DELETABLE%",idAttribute);
	// The no-email checkbox is always built, and it is checked when the field enables no email to
	// the responsible.
	StringBuffer buffer=new StringBuffer(nameAttributePrefix).append(" <input type=\"checkbox\" name=\"noemail_").append(fieldName);
	buffer.append("\" value=\"true\"");
	String noEmailFlag=field.getEnableNoEmailToResponsible()?" checked":"";
	String nameAttribute=buffer.append(noEmailFlag).append('>').toString();
	replace=StringUtil.replace(replace,"%NO_EMAIL%",nameAttribute);
	if(preparation) {
		String nameSuffix=new StringBuffer().append(fieldName).append("_values").toString();
		// Selects the current type option by replacing every quoted occurrence of the type number.
		// For type 3, every "3" in the template becomes "3" selected, so the template must contain
		// that quoted text only in the type options.
		String inputType=Integer.toString(field.getType());
		inputType=new StringBuffer().append('"').append(inputType).append('"').toString();
		replace=StringUtil.replace(replace,inputType,new StringBuffer().append(inputType).append(" selected").toString());
		// Object fields hide every configurable section, and setting entry to null keeps %OPTIONS%
		// empty.
		if(field.isObjectField()) {
			replace=StringUtil.replace(replace,"%TEXT_ROWS_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%TEXT_ROWS%","");
			replace=StringUtil.replace(replace,"%LIST_SIZE_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%LIST_SIZE%","");
			replace=StringUtil.replace(replace,"%VALUES_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%NO_EMAIL_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%DEFAULT_DISPLAY%","none");
			entry=null;
		}else if(field.isUserField()) {
			replace=StringUtil.replace(replace,"%TEXT_ROWS_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%TEXT_ROWS%","");
			replace=StringUtil.replace(replace,"%LIST_SIZE_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%LIST_SIZE%","");
			replace=StringUtil.replace(replace,"%VALUES_DISPLAY%","none");
			// For user fields, the no-email checkbox is shown only when the field is also a
			// responsible field.
			if(field.isResponsibleField()) {
				replace=StringUtil.replace(replace,"%NO_EMAIL_DISPLAY%","inline");
			}else {
				replace=StringUtil.replace(replace,"%NO_EMAIL_DISPLAY%","none");
			}
			replace=StringUtil.replace(replace,"%DEFAULT_DISPLAY%","inline");
		}else if(field.isTextField()) {
			// The row count is kept when it is nonzero and not above 255. Both 0 and 300 give an
			// empty value.
			String rowCount=rows!=0&&rows<=255?Integer.toString(rows):"";
			replace=StringUtil.replace(replace,"%TEXT_ROWS_DISPLAY%","inline");
			replace=StringUtil.replace(replace,"%TEXT_ROWS%",rowCount);
			replace=StringUtil.replace(replace,"%LIST_SIZE_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%LIST_SIZE%","");
			replace=StringUtil.replace(replace,"%VALUES_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%NO_EMAIL_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%DEFAULT_DISPLAY%","inline");
			// Text fields take no option values, so entry is cleared and no options are rendered.
			entry=null;
		}else if(field.isMultiSelectField()) {
			// Only a positive row count is used as the list size. Zero or a negative value leaves
			// it empty.
			String rowCount=rows>0?Integer.toString(rows):"";
			replace=StringUtil.replace(replace,"%TEXT_ROWS_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%TEXT_ROWS%","");
			replace=StringUtil.replace(replace,"%LIST_SIZE_DISPLAY%","inline");
			replace=StringUtil.replace(replace,"%LIST_SIZE%",rowCount);
			replace=StringUtil.replace(replace,"%VALUES_DISPLAY%","inline");
			replace=StringUtil.replace(replace,"%NO_EMAIL_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%DEFAULT_DISPLAY%","inline");
		}else {
			replace=StringUtil.replace(replace,"%TEXT_ROWS_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%TEXT_ROWS%","");
			replace=StringUtil.replace(replace,"%LIST_SIZE_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%LIST_SIZE%","");
			replace=StringUtil.replace(replace,"%VALUES_DISPLAY%","inline");
			replace=StringUtil.replace(replace,"%NO_EMAIL_DISPLAY%","none");
			replace=StringUtil.replace(replace,"%DEFAULT_DISPLAY%","inline");
		}
		// The values input is named after the field, so field "status" gives "status_values".
		replace=StringUtil.replace(replace,"%VALUES_NAME%",nameSuffix);
	}
	String rawDefault=field.getRawDefault();
	replace=StringUtil.replace(replace,"%DEFAULT%",HtmlParser.escapeQuotation(rawDefault));
	String makeOptionList;
	// Options come from the field's values only if entry is still non-null and non-empty after the
	// type branches above.
	if(entry!=null&&entry.length>0) {
		makeOptionList=ListMaker.makeOptionList(entry);
		replace=StringUtil.replace(replace,"%OPTIONS%",makeOptionList);
	}else {
		replace=StringUtil.replace(replace,"%OPTIONS%","");
	}
	if(notSelByResp==null||notSelByResp.isEmpty()) {
		replace=StringUtil.replace(replace,"%NOT_SELECTED%","");
	}else {
		// The option list for notSelByResp is built with this field's object id.
		makeOptionList=ListMaker.makeOptionList(notSelByResp,field.getObjectId());
		replace=StringUtil.replace(replace,"%NOT_SELECTED%",makeOptionList);
	}
	if(selByResp==null||selByResp.isEmpty()) {
		replace=StringUtil.replace(replace,"%SELECTED_RESP%","");
		replace=StringUtil.replace(replace,"%SELECTED_FIELD%","");
	}else {
		// selByResp is rendered twice, once with respTag and once with fieldTag, to fill two
		// separate lists.
		makeOptionList=ListMaker.makeOptionList(selByResp,respTag);
		replace=StringUtil.replace(replace,"%SELECTED_RESP%",makeOptionList);
		makeOptionList=ListMaker.makeOptionList(selByResp,fieldTag);
		replace=StringUtil.replace(replace,"%SELECTED_FIELD%",makeOptionList);
	}
	// The responsible value is substituted last and without escaping.
	return StringUtil.replace(replace,"%RESPONSIBLE%",responsible);
}//end of make().  

}
