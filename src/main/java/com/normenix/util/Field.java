/*
 * Models one configurable form field: name, label, type code, default, length limit, flags and an
 * option list kept as parallel value and display-text arrays. Options come either from
 * "value::label" strings or from separate arrays, and getText maps a value back to its display
 * text. getType derives the effective type from the number of values, so a field with several
 * options becomes a selection type, and the is...Field predicates, isEmpty, getDefault and format
 * all depend on that. format turns user input into stored form: dates go through DateParser,
 * numbers through NumberFormater, and menu choices are matched against the options. sameBase and
 * sameValues compare configuration and options separately.
 */
package com.normenix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Field implements Serializable {
	
    /**
     * Type codes stored in type and interpreted by getType; 0 is both MENU_SELECT and the value of
     * an unset type field.
     */
    public static final int MENU_SELECT= 0;
    public static final int TEXT_INPUT= 1;
    public static final int TEXT_AREA= 2;
    public static final int DATE_TIME= 3;
    public static final int NUMBER= 4;
    public static final int URL_LINK= 5;
    public static final int USER= 6;
    public static final int OBJECT= 7;
    public static final int EMAIL= 8;
    public static final int RESPONSIBLE= 9;
    public static final int MULTI_SELECT= 10;
    public static final int COMBO_SELECT= 11;

    private static final String placeholderText= "select";
    private static final String dateTodayKeyword = "today";
    private static final String valueLabelSeparator = "::";
     
    public Field() {
    }

    /**
     * A null name leaves name null; unlike setName, this constructor trims surrounding whitespace.
     */
    public Field(String name) {
        if (name != null) this.name= name.trim();
    }

    public Field(String name, String[] value) {
        this(name);
        set(value);
    }

    /**
     * The texts are kept only when they have the same length as the values; otherwise display
     * falls back to the values.
     */
    public Field(String name, String[] value, String[] text) {
        this(name);
        set(value, text);
    }

    /**
     * Rebuilds the copy through the constructor and setters instead of Object.clone, so the value,
     * text and params arrays are shared by reference with the original, not copied.
     */
    public Object clone() {
        Field clone= new Field(name, value, text);
        clone.setLabel(label);
        clone.setType(type);
        clone.setDefault(defaultValue);
        clone.setMaxLength(maxLength);
        clone.setMandatory(mandatory);
        clone.setObjectId(objectId);
        clone.setParams(params);
        clone.enableNoEmailToResponsible= enableNoEmailToResponsible;
        clone.enableChangeConfirmation= enableChangeConfirmation;
        clone.everMandatory= everMandatory;
        return clone;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        // A null or blank label falls back to the name, so the result is null only when both are
        // missing.
        return label == null || label.trim().length() == 0 ? name : label;
    }

    public void setName(String name) {
        this.name= name;
    }

    public void setLabel(String label) {
        this.label= label;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory= mandatory;
    }

    public void setEverMandatory(boolean everMandatory) {
        this.everMandatory= everMandatory;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength= maxLength;
    }

    /**
     * Rows are the absolute value of maxLength, for example -5 gives 5.
     */
    public int getTextAreaRows() {
        //use negative maxLength for text-area textfield
        return maxLength < 0 ? -maxLength : maxLength;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId= objectId;
    }

    public boolean getEnableNoEmailToResponsible() {
        return enableNoEmailToResponsible;
    }

    public void setEnableNoEmailToResponsible(boolean enable) {
        enableNoEmailToResponsible= enable;
    }

    public boolean getEnableChangeConfirmation() {
        return enableChangeConfirmation;
    }

    public void setEnableChangeConfirmation(boolean enable) {
        enableChangeConfirmation= enable;
    }

    public boolean isPastDatesDisabled() {
        // Only the presence of params[0] matters, not its content, and any field whose effective
        // type is not DATE_TIME reports false.
        String earliest= isDateField() && params != null && params.length != 0 ? params[0] : null;
        return earliest != null;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params= params;
    }

    public String[] getValue() {
        return value;
    }
    
    public String[] getText() {
        // Without separate texts, the values double as display texts.
        return this.text == null ? value : text;
    }

    /*
     * Returns the display text of the given value, or the value itself
     * when no value and text lists are set.
     */
    public String getText(String value) {
        String text= null;
        // Returns the input itself when either array is missing, and null when the lists exist but
        // no value matches; the argument must then be non-null, since it is the receiver of
        // equals.
        if (this.value == null || this.text == null) {
            text= value;
        } else {
            for (int i =0; i < this.value.length; i++) {
                if (value.equals(this.value[i])) {
                    return this.text[i];
                }
            }
        }
        return text;
    }

    /*
     * Split value-label pair.
     * @return - value and label, or null if there is no separator
     */
    private String[] splitValueLabel(String vl) {
        int at;
        String[] vl2= null;
        // Splits at the first "::" only, for example "a::b::c" gives ["a", "b::c"] and "::x" gives
        // ["", "x"].
        if (vl == null || (at= vl.indexOf("::")) == -1) return null;
        vl2= new String[2];
        vl2[0]= vl.substring(0, at);
        vl2[1]= vl.substring(at + 2);
        return vl2;
    }

    /*
     * Used to split list combo-, multi select option value-label pairs
     */
    public void set(String[] valueLabel) {
        if (valueLabel == null) {
            value= null;
            text= null;
        } else {
            int i;
            String[] vl2;
            // Example: ["1::One", "Two"] gives values ["1", "Two"] and texts ["One", "Two"];
            // entries without a separator serve as both value and text.
            value= new String[valueLabel.length];
            text= new String[valueLabel.length];
            for (i =0; i < valueLabel.length; i++) {
                if ((vl2= splitValueLabel(valueLabel[i])) != null) {
                    value[i]= vl2[0];
                    text[i]= vl2[1];
                } else {
                    value[i]= valueLabel[i];
                    text[i]= valueLabel[i];
                }
            }
        }
    }

    public void set(String[] value, String[] text) {
        this.value= value;
        // A missing or mismatched text array is dropped entirely, keeping the two arrays parallel
        // whenever text is non-null.
        if (value == null || text == null || text.length != value.length) this.text= null;
        else this.text= text;
    }

    public boolean isEmpty() {
        // Text-type fields always count as empty whatever values they hold, so removeAll,
        // getDefault and format treat them as having no options.
        return isTextField() || getValue() == null || getValue().length == 0;
    }

    public boolean contains(String value) {
        if (this.value != null && value != null) {
            for (int i =0; i < this.value.length; i++) {
                if (value.equals(this.value[i])) return true;
            }
        }
        return false;
    }

    public void removeAll(Field of) {
        if (of == null || of.isEmpty() || this.isEmpty()) return;
        // Remembers each value's display text in a map so the texts can be rebuilt after removal;
        // with duplicate values the last text wins.
        ArrayList<String> remaining= new ArrayList(value.length);
        Map<String, String> vl= new HashMap(value.length);
        int i;
        int i2;
        for (i =0; i < value.length; i++) {
            remaining.add(value[i]);
            // Uses getText() so that values stand in for texts when no text array is set.
            vl.put(value[i],getText()[i]);
        }
        for (i2 =0; i2 < of.value.length; i2++) {
            // List.remove drops only the first occurrence per entry, for example [a, b, a] minus
            // [a] leaves [b, a].
            remaining.remove(of.value[i2]);
        }
        value= remaining.toArray(new String[0]);
        text= new String[value.length];
        for (i2 =0; i2 < value.length; i2++) {
            text[i2]= vl.get(value[i2]);
        }
    }

    public int getType() {
        // A null or single-value list keeps the configured type; otherwise MULTI_SELECT and
        // COMBO_SELECT are kept and every other type, including text types, becomes MENU_SELECT,
        // for example TEXT_INPUT with three values; an empty array also falls through to that
        // logic.
        if (getValue() == null || getValue().length == 1) {
            return type;
        }
        if (type == MULTI_SELECT) {
        	return MULTI_SELECT;
        }
        if (type == COMBO_SELECT) {
        	return COMBO_SELECT;
        }
        return MENU_SELECT;
    }

    public void setType(int type) {
        this.type= type;
    }

    public boolean isMenuField() {
        return getType() == MENU_SELECT;
    }

    public boolean isTextField() {
    	int t = getType();
        return t != MENU_SELECT && t != MULTI_SELECT && t != COMBO_SELECT;
    }

    public boolean isTextAreaField() {
    	int t = getType();
        //use negative maxLength for text-area textfield
        return t == TEXT_AREA || t == TEXT_INPUT && maxLength < 0;
    }

    public boolean isUserField() {
        int t= getType();
        return t == USER || t == RESPONSIBLE;
    }

    public boolean isResponsibleField() {
        return getType() == RESPONSIBLE;
    }

    public boolean isDateField() {
        return getType() == DATE_TIME;
    }

    public boolean isNumberField() {
        return getType() == NUMBER;
    }

    public boolean isURLField() {
        return getType() == URL_LINK;
    }

    public boolean isObjectField() {
        // An OBJECT field without an objectId is not treated as an object field.
        return getType() == OBJECT && objectId != null;
    }

    public boolean isEmailField() {
        return getType() == EMAIL;
    }
    
    public boolean isMultiSelectField() {
        return getType() == MULTI_SELECT;
    }
    
    public boolean isComboField() {
        return getType() == COMBO_SELECT;
    }
    
    public String getDefault() {
        String result= defaultValue;
        if (isDateField() && defaultValue != null) {
            // "now" yields the current date and time in edit format, while "today" keeps only the
            // text before the first space of that formatted value.
            if (defaultValue.equals("now")) {
                result= DateFormater.formatEdit(new Date());
            } else if (defaultValue.equals("today")) {
                result= DateFormater.formatEdit(new Date());
                int space= result.indexOf(' ');
                if (space != -1) result= result.substring(0, space);
            }
        } else if (defaultValue == null && !everMandatory && isMenuField() && ! isEmpty()) {
            //to not configure default value but still not empty
            result= value[0];
        }
        return result;
    }

    public String getRawDefault() {
        return defaultValue;
    }

    public void setDefault(String value) {
        // Null or blank input is ignored and keeps the previous default, so a default cannot be
        // cleared through this setter.
        if (value != null && value.trim().length() != 0) {
            this.defaultValue= value;
        }
    }

    /**
     * Date input can throw DateFormatException from DateParser; for a menu field an unmatched
     * value becomes null.
     */
    public String format(String value) throws DateFormatException {
        if (value != null) {
           if (isDateField()) {
                value= DateParser.toSqlDate(value);
            }
            else if (isNumberField()) {
                value= NumberFormater.ui2db(value);
            }
            else if (isMenuField() && ! isEmpty()) {
                value= lookupValue(value);
            }
        }
        return value;
    }

    public String[] format(String[] values) {
        // User fields pass through unchanged, and a field without options rejects every value by
        // returning null.
        if (values == null || values.length == 0 || isUserField()) return values;
        if (isEmpty()) return null; //configured with empty value
        // Unmatched inputs are dropped and the result is compacted, for example options [Red,
        // Blue] and input [red, green] give [Red].
        int valid= 0;
        String[] tmpValue= new String[values.length];
        for (int i =0; i < values.length; i++) {
           String value= lookupValue(values[i]);
           if (value != null) tmpValue[valid++]= value;
        }
        if (valid == values.length) return tmpValue;
        String[] fixedValue= new String[valid];
        for (int i =0; i < fixedValue.length; i++) {
            fixedValue[i]= tmpValue[i];
        }
        return fixedValue;
    }

    private String lookupValue(String value) {
        String match= null;
        //exact match
        for (int i = 0; i < this.value.length; i++) {
            String option= this.value[i];
            if (option != null && option.equals(value)) {
                match= option;
                break;
            }
        }
        if (match != null) return match;
        //case insensitive match
        for (int i = 0; i < this.value.length; i++) {
            String option= this.value[i];
            if (option != null && option.equalsIgnoreCase(value)) return option;
        }
        return match;
    }

    /**
     * Compares configuration only: the raw label rather than getLabel, the effective type, and no
     * options or everMandatory.
     */
    public boolean sameBase(Field f) {
        return f != null && StringUtil.equals(name, f.name)  && StringUtil.equals(label, f.label) &&
         this.getType() == f.getType() && StringUtil.equals(defaultValue, f.defaultValue) &&
         this.maxLength == f.maxLength && StringUtil.equals(objectId, f.objectId) &&
         ArrayUtil.equals(params, f.params) &&
         mandatory == f.mandatory &&
         enableNoEmailToResponsible == f.enableNoEmailToResponsible &&
         enableChangeConfirmation == f.enableChangeConfirmation;
     }
     /*
      * Compares this fields values to that field values
      *
      * @param f context field with values to compare to
      * @return true if all values are the same
      */

    public boolean sameValues(Field f) {
        // Only the values are compared; display texts are ignored.
        return  f != null && ArrayUtil.equals(getValue(), f.getValue());
    }

    /*
     * Restores a masked string literal.
     */
    private static String unmask(String s) {
        char[] chars= s.toCharArray();
        for (int i =0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key= 121; break;
                case 1: key= 50; break;
                case 2: key= 84; break;
                case 3: key= 19; break;
                default: key= 67; break;
            }
            chars[i]= (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

 private String name;
 private String label;
 private int type;
 private String defaultValue;
 /**
  * A negative value marks a text area, and its absolute value is the row count used by
  * getTextAreaRows.
  */
 private int maxLength;
 private boolean mandatory;
 /**
* may hold value-label pairs
*/
 private String value[];
 /*
 * Display texts matching the values
 */
 private String text[];
 private String objectId;
 /*
 * Parameters for date fields:
 * [0]: pastDateDisabled for DateTime fields
 */
 private String[] params;
 private boolean enableNoEmailToResponsible;
 private boolean enableChangeConfirmation;
 /**
  * Suppresses the first-option default in getDefault; clone copies it but sameBase ignores it.
  */
 private boolean everMandatory;
}
