package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.FieldID;
import com.normenix.bean.Schema;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class MessageCodeTest {

    @Test
    public void answersFromTheMessagesFileAndAMissingKeyAsItself() {
        // The locale form returns the same text for en_US.
        assertEquals("The year of a date must have four digits.", MessageCode.get("date.year.invalid"));
        assertEquals("The year of a date must have four digits.", MessageCode.get("date.year.invalid", "en_US"));
        // A missing key comes back as itself; the check below relies on this to find keys without
        // text.
        assertEquals("no.such.key", MessageCode.get("no.such.key"));
    }

    /** The literal keys of the calls that match in the pages and classes. */
    private static Set<String> keys(Pattern call) throws Exception {
        Set<String> keys = new TreeSet<>();
        // Paths are relative to the working directory, so this test must run from the project
        // root.
        for (String dir : new String[] {"src/main/webapp", "src/main/java"}) {
            try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Every regular file is read as UTF-8, whatever its type.
                    Matcher m = call.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                    // Group 1 is the quoted key; calls with a computed key are not collected.
                    while (m.find())
                        keys.add(m.group(1));
                }
            }
        }
        return keys;
    }

    @Test
    public void everyLabelAndMessageInUseHasItsText() throws Exception {
        // Matches label.get, lbl.get and Label.getInstance().get, each also with Raw or Escaped.
        Set<String> labels = keys(Pattern.compile("(?:label|lbl|Label\\.getInstance\\(\\))\\s*\\.\\s*get(?:Raw|Escaped)?\\s*\\(\\s*\"([^\"]+)\""));
        for (int id = -29; id <= -1; id++) // the headings of the fixed fields
            labels.add(FieldID.getName(id));
        labels.add(Schema.RESPONSE_TIME); // columns of the list and the query (Project.columnFields)
        labels.add(Schema.RESOLUTION_TIME);
        // Guards the patterns: if they stopped matching, the set would be nearly empty and the
        // loop would pass without checking anything.
        assertTrue(labels.toString(), labels.contains("new.issue") && labels.contains("mail.heading"));
        for (String key : labels) {
            String text = Label.getInstance().get(key);
            // A key without text comes back as itself; U+FFFD marks bytes read in the wrong
            // charset.
            assertTrue(key, !text.equals(key) && text.indexOf('\uFFFD') < 0);
        }
        Set<String> messages = keys(Pattern.compile("MessageCode\\.get\\s*\\(\\s*\"([^\"]+)\""));
        try (InputStream in = MessageCode.class.getClassLoader().getResourceAsStream("messages.properties")) {
            Properties file = new Properties();
            file.load(in);
            // Every key in the file is also checked, not only those found in the code.
            messages.addAll(file.stringPropertyNames());
        }
        for (String key : messages) {
            String text = MessageCode.get(key);
            assertTrue(key + "=" + text, !text.equals(key) && text.indexOf('\uFFFD') < 0);
        }
    }
}
