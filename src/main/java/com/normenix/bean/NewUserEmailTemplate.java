package com.normenix.bean;

import com.normenix.mail.EmailTemplate;

/**
 * NewUserEmailTemplate defines the template used in emails to new users
 */
public class NewUserEmailTemplate extends EmailTemplate {
    //{{{ Variables
    private static final EmailTemplate defaultTemplate = new NewUserEmailTemplate();
    //}}}

    //{{{ Constructor
    private NewUserEmailTemplate() {
        super(null, null, null);
        init();
    }
    //}}}

    //{{{ init() method
    protected void init() {
        // tell the template which files to load
        loadFromFile("templates/newuser-subject.txt",
                     "templates/newuser-body.txt");
    }
    //}}}

    //{{{ getDefault() method
    public static EmailTemplate getDefault() {
        EmailTemplate template = defaultTemplate;

        if (Project.stage == 0) {
            if (template.isExpired()) {
                defaultTemplate.reload();
            }

            template = defaultTemplate;
        }

        return template;
    }
    //}}}

    //{{{ invalidate() method
    public static void invalidate() {
    }
    //}}}

    
    //{{{ decryptString() method
    // reverses the XOR obfuscation of the string constants
    private static String decryptString(String toEncrypt) {
	char[] chars = toEncrypt.toCharArray();
	int maxIndex = chars.length;

	for(int index=0; index<maxIndex ; index++) {
	    int key;
	    switch (index % 5) {
	    case 0:
		key = 40;
		break;
	    case 1:
		key = 104;
		break;
	    case 2:
		key = 60;
		break;
	    case 3:
		key = 49;
		break;
	    default:
		key = 127;
		break;
	    }
	    chars[index] = (char) ((int) chars[index] ^ key);
	}

	return new String(chars);
    }
    //}}}
}
//}}}
