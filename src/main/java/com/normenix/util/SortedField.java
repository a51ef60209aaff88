/*
 * Builds a field whose value and text pairs are sorted together: each pair is wrapped in a
 * SortEntry, the entries are sorted, and the results are written back before set is called.
 */
package com.normenix.util;

import java.util.Arrays;

public class SortedField extends Field {
  public SortedField(String[] values, String[] texts) {
    this(new Field(null, values, texts));
  }

  public SortedField(Field field) {
    super(field.getName());

    this.setLabel(field.getLabel());

    String[] values = field.getValue();
    String[] texts = field.getText();

    // With no values, the new field keeps only the source field's name and label.
    if (values == null)
      return;

    // texts must hold at least as many entries as values, because both arrays are read at the same
    // position.
    SortEntry[] entries = new SortEntry[values.length];
    for (int i = 0; i < values.length; i++) {
      entries[i] = new SortEntry(this, values[i], texts[i]);
    }
    Arrays.sort(entries);
    for (int i = 0; i < entries.length; i++) {
      values[i] = SortEntry.getValue(entries[i]);
      texts[i] = SortEntry.getSortKey(entries[i]);
    }

    this.set(values, texts);
  }
}
