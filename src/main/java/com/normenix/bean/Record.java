package com.normenix.bean;

import com.normenix.util.DateFormater;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.NumberFormater;
import com.normenix.util.StringUtil;
import com.normenix.util.URLEncoder;

import java.io.Serializable;
import java.util.StringTokenizer;

public abstract class Record implements Serializable {

    // record id
    private int id;

    public int getId(){
        return id;
    }

    public void setId(int id){
        this.id = id;
    }

    public abstract Project getProject();

    /**
     *  Returns the stored value of the given field.
     */
    public abstract String get(String field);

    public abstract void set(String field, String value);

    /**
     *  Returns default value defined per field per project.
     */
    public String getDefault(String field){
        Field f = (field!=null ? getProject().getFieldNoCreate(field) : null);
        return (f!=null ? f.getDefault() : null);
    }

    /**
     *  Returns field value in its edit format: dates are formatted for editing
     *  and numbers are localized.
     */
    public String getEdit(String field){
        String value = get(field);
        if (value!=null) {
            Field f = getProject().getField(field);
            if (f.isDateField()) {
                value = DateFormater.formatEdit(value);
            } else if (f.isNumberField()) {
                value = NumberFormater.db2ui(value);
            }
        }
        return value;
    }

    /**
     * Localize values for display time
     */
    public String getDisplay(String field) {
        return getDisplay(getProject(), field, get(field));
    }

    /**
     *  Represents formated value of this field for display.
     *  Any 'responsible' and user fields (that are holding user IDs) are returned
     *  as full names.
     *  Date fields are returned formatted and number fields in ui format.
     *  URL fields are returned as a list of labels and URLs.
     */
    public static String getDisplay(Project project, String field, String value){
        if (value!=null) {
            Field f = project.getField(field);
            if (f.isResponsibleField()) {
                StringBuffer uiValue = null;
                StringTokenizer st = new StringTokenizer(value, ";");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (uiValue == null) {
                        uiValue = new StringBuffer();
                    } else {
                        // multiple responsibles are separated by ';'
                        uiValue.append(';');
                    }
                    uiValue.append(project.getAccess().getFullname(token));
                }
                if (uiValue!=null) {
                    value = uiValue.toString();
                }
            } else if (f.isUserField()) {
                value = project.getAccess().getFullname(value);
            } else if (f.isDateField()) {
                value = DateFormater.format(value);
            } else if (f.isNumberField()) {
                value = NumberFormater.db2ui(value);
            } else if (f.isURLField()) {
                StringBuffer uiValue = null;
                StringTokenizer st = new StringTokenizer(value, ";\r\n");
                while (st.hasMoreTokens()) {
                    String[] token = splitToken(st.nextToken(),false);
                    if (uiValue == null) {
                        uiValue = new StringBuffer();
                    } else {
                        uiValue.append(',').append(' ');
                    }

                    if (token[1]!=null) {
                        uiValue.append(token[1]).append(':').append(' ');
                    }
                    uiValue.append(token[0]);
                }
                if (uiValue!=null) {
                    value = uiValue.toString();
                }
            }
        }

        return value;
    }

    /**
     * Renders the value of the field as a list of HTML links
     */
    public String getLink(String field){
        String value = get(field);
        if (value!=null && value.length()>0) {
            StringTokenizer st = new StringTokenizer(value, ";\r\n");
            StringBuffer output = null;
            while (st.hasMoreTokens()) {
                String[] token = splitToken(st.nextToken(),true);

                if (output == null) {
                    output = new StringBuffer();
                } else {
                    output.append(',').append(' ');
                }
                output.append("<a href=\"").append(HtmlParser.sanitizeOut(token[0]));
                if (lacksLeadingMarker(token[0])) {
                    output.append('"').append('>');
                } else {
                    output.append("\" target=\"_blank\">");
                }
                output.append(HtmlParser.sanitizeOut(token[1])).append("</a>");
            }
            if (output!=null) {
                value = output.toString();
            }
        } else {
            value = "";
        }
        return value;
    }

    /**
     *  Represents formated value of the field which can be used for sorting.
     *  User fields are represented by fullname in order to do proper sorting
     *  by this, URL fields as a list of labels and URLs.
     */
    public String get4Sorting(String field) {
        String value = get(field);
        if (value!=null) {
            Project project = getProject();
            Field f = project.getField(field);
            if (f.isUserField()) {
                value = project.getAccess().getFullname(value);
            } else if (f.isURLField()) {
                StringBuffer uiValue = null;
                StringTokenizer st = new StringTokenizer(value, ";\r\n");
                while (st.hasMoreTokens()) {
                    String[] token = splitToken(st.nextToken(),false);
                    if (uiValue == null) {
                        uiValue = new StringBuffer();
                    } else {
                        uiValue.append(',').append(' ');
                    }
                    if (token[1]!=null) {
                        uiValue.append(token[1]).append(':').append(' ');
                    }
                    uiValue.append(token[0]);
                }
                if (uiValue!=null) {
                    value = uiValue.toString();
                }
            }
        }
        return value;
    }

    private static String[] splitToken(String token, boolean presentNumberedURL) {
        String[] array = new String[2];
        // first - URL, Second - Label
        int index = token.indexOf(':');
        if (index!=-1 && token.indexOf("://") != index) {
            array[0] = token.substring(index+1); // URL list
            array[1] = token.substring(0, index); // Label
        } else {
            array[0] = token; // URL list
            array[1] = (presentNumberedURL ? token : null); // Label
        }
        array[0] = array[0].trim();
        if (StringUtil.isNumber(array[0])) { // only possible ID value
            if (presentNumberedURL) {
                array[0] = new StringBuffer().append("editissue.jsp?issue=").append((array)[0]).toString();
            }
        } else {
            if (array[0].indexOf(' ')!=-1) {
                array[0] = URLEncoder.encode(array[0]);
            }
            if (lacksLeadingMarker((array)[0])) {
                array[0] = new StringBuffer().append("http://").append((array)[0]).toString();
            }
        }
        return array;
    }

    // true when the marker is missing or found only after position 8
    private static boolean lacksLeadingMarker(String uri) {
        int index = uri.indexOf("://");
        return index == -1 || index > 8;
    }

    private static String decodeText(String s){char[]c=s.toCharArray();for(int i=0,j=c.length;i==0||i<j;i++)c[i]^=(i%5==0?32:i%5==1?77:i%5==2?112:i%5==3?6:17);return new String(c);}

}
