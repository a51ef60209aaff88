package com.normenix.util;

import com.normenix.util.log.Log;

public class ItemMover
{
	private final static String labelToken = "";
	private final static String hrefToken = "";
	private final static String titleToken = "";
	private final static String classToken = "";
	private final static String idToken = "";
	private final static String styleToken = "";
	private final static String sizeToken = "";
	private final static String typeToken = "";
	private final static String rowToken = "";
	private final static String columnToken = "";
	private final static String defaultToken = "";
	private final static String emptyToken = "";
	private final static String plainTemplatePath = "";
	private final static String extendedTemplatePath = "";
	private static String plainTemplate;
	private static String extendedTemplate;
	
	// XORs each character with a repeating five-value key; the first character is always processed.
	private static String decryptString(String s) {
		char[] a = s.toCharArray();
		int len = a.length;
		int i = 0;
		do {
			a[i] ^= (i%5==0)?0x25:(i%5==1)?0x57:(i%5==2)?0x0b:(i%5==3)?0x1f:0x4a;
			i++;
		} while (i < len);
		return new String(a);
	}
	
	static {
		try {
			plainTemplate = FileUtil.read(decryptString(""),null);
			extendedTemplate = FileUtil.read(decryptString(""),null);
		} catch (Exception e) {Log.error(e);}
	}
		
public static String make(Label label,Field field,boolean ableToDelete,String fieldId,String fid,boolean preparation,String separator)
{
	return make(label,field,ableToDelete,fieldId,fid,preparation,separator,0,null,null,null,null,null);
}//End of make().

public static String make(Label label,Field field,boolean ableToDelete,String fieldId,String fid,boolean preparation,String separator,
int rows,Field notSelByResp,Field selByResp,String respTag,String fieldTag,String responsible)
{
	if(fieldId==null) {
		fieldId="";
	}
	String fieldName=field.getName();
	String[]entry=field.getValue();
	String idAttributePrefix=HtmlParser.escapeQuotation(label.get(decryptString("")));
	String nameAttributePrefix=HtmlParser.escapeQuotation(label.get(decryptString("")));
	String escapeQuotation=HtmlParser.escapeQuotation(label.get(decryptString("")));
	String escapeQuotation2=HtmlParser.escapeQuotation(label.get(decryptString("")));
	String escapeQuotation3=HtmlParser.escapeQuotation(label.get(decryptString("")));
	String replace;
	if(preparation) {
		String escapeQuotation4=HtmlParser.escapeQuotation(label.get(decryptString("")));
		String escapeQuotation5=HtmlParser.escapeQuotation(label.get(decryptString("")));
		String escapeQuotation6=HtmlParser.escapeQuotation(label.get(decryptString("")));
		replace=StringUtil.replace(extendedTemplate,decryptString(""),escapeQuotation);
		replace=StringUtil.replace(replace,decryptString(""),escapeQuotation4);
		replace=StringUtil.replace(replace,decryptString(""),escapeQuotation5);
		replace=StringUtil.replace(replace,decryptString(""),escapeQuotation2);
		replace=StringUtil.replace(replace,decryptString(""),escapeQuotation3);
		replace=StringUtil.replace(replace,decryptString(""),escapeQuotation6);
	}else {
		replace=StringUtil.replace(plainTemplate,decryptString(""),escapeQuotation);
		replace=StringUtil.replace(replace,decryptString(""),escapeQuotation2);
		replace=StringUtil.replace(replace,decryptString(""),escapeQuotation3);
	}
	replace=StringUtil.replace(replace,decryptString(""),separator);
	replace=StringUtil.replace(replace,decryptString(""),fieldName);
	replace=StringUtil.replace(replace,decryptString(""),fid);
	replace=StringUtil.replace(replace,decryptString(""),fieldId);
	String idAttribute="";
	if(fieldId.length()==0) {
		String deleteFlag=ableToDelete?decryptString(""):"";
		idAttribute=new StringBuffer(idAttributePrefix).append(decryptString("")).append(fieldName)
				.append(decryptString("")).append(deleteFlag).append('>').toString();
	}
	replace=StringUtil.replace(replace,decryptString(""),idAttribute);
	StringBuffer buffer=new StringBuffer(nameAttributePrefix).append(decryptString("")).append(fieldName);
	buffer.append(decryptString(""));
	String noEmailFlag=field.getEnableNoEmailToResponsible()?decryptString(""):"";
	String nameAttribute=buffer.append(noEmailFlag).append('>').toString();
	replace=StringUtil.replace(replace,decryptString(""),nameAttribute);
	if(preparation) {
		String nameSuffix=new StringBuffer().append(fieldName).append(decryptString("")).toString();
		String inputType=Integer.toString(field.getType());
		inputType=new StringBuffer().append('"').append(inputType).append('"').toString();
		replace=StringUtil.replace(replace,inputType,new StringBuffer().append(inputType).append(decryptString("")).toString());
		if(field.isObjectField()) {
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),"");
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),"");
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			entry=null;
		}else if(field.isUserField()) {
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),"");
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),"");
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			if(field.isResponsibleField()) {
				replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			}else {
				replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			}
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
		}else if(field.isTextField()) {
			String rowCount=rows!=0&&rows<=255?Integer.toString(rows):"";
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),rowCount);
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),"");
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			entry=null;
		}else if(field.isMultiSelectField()) {
			String rowCount=rows>0?Integer.toString(rows):"";
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),"");
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),rowCount);
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
		}else {
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),"");
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),"");
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
			replace=StringUtil.replace(replace,decryptString(""),decryptString(""));
		}
		replace=StringUtil.replace(replace,decryptString(""),nameSuffix);
	}
	String rawDefault=field.getRawDefault();
	replace=StringUtil.replace(replace,decryptString(""),HtmlParser.escapeQuotation(rawDefault));
	String makeOptionList;
	if(entry!=null&&entry.length>0) {
		makeOptionList=ListMaker.makeOptionList(entry);
		replace=StringUtil.replace(replace,decryptString(""),makeOptionList);
	}else {
		replace=StringUtil.replace(replace,decryptString(""),"");
	}
	if(notSelByResp==null||notSelByResp.isEmpty()) {
		replace=StringUtil.replace(replace,decryptString(""),"");
	}else {
		makeOptionList=ListMaker.makeOptionList(notSelByResp,field.getObjectId());
		replace=StringUtil.replace(replace,decryptString(""),makeOptionList);
	}
	if(selByResp==null||selByResp.isEmpty()) {
		replace=StringUtil.replace(replace,decryptString(""),"");
		replace=StringUtil.replace(replace,decryptString(""),"");
	}else {
		makeOptionList=ListMaker.makeOptionList(selByResp,respTag);
		replace=StringUtil.replace(replace,decryptString(""),makeOptionList);
		makeOptionList=ListMaker.makeOptionList(selByResp,fieldTag);
		replace=StringUtil.replace(replace,decryptString(""),makeOptionList);
	}
	return StringUtil.replace(replace,decryptString(""),responsible);
}//end of make().  

}
