/*
 * Parses in two passes. Unfolding first turns the raw lines into whole logical lines. Then each
 * logical line is split at its first ':' and drives a small state machine in which current is
 * either the open entry or null. BEGIN:VCARD opens a VNode, other properties go into it, and
 * END:VCARD hands it to the builder.
 */
package cz.solvivel.citybee.vCard;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Small vCard reader: BEGIN:VCARD / END:VCARD entries with property lines
 * [group.]NAME[;params]:value. A line starting with a space or tab continues the previous one
 * (folding). Values are kept as written.
 */
public class VCardParser {

	/**
	 * Adds every entry of text to builder. Returns false when text holds no entry; throws
	 * VCardException for a property line without ':', a property outside an entry, or an entry
	 * that is not closed. An unknown charset gives an IOException.
	 */
	public boolean parse(String text, String charset, VDataBuilder builder) throws VCardException, IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(text.getBytes(charset)), charset));

		// unfolding
		List<String> lines = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			if ((line.startsWith(" ") || line.startsWith("\t")) && lines.size() > 0) {
				// Only the one leading space or tab is removed, and the rest joins the previous
				// line with no separator: "NOTE:abc" followed by " def" gives "NOTE:abcdef".
				lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
			} else if (line.trim().length() > 0) {
				// Blank lines are dropped. A continuation line that comes first, with nothing to
				// join, is kept as an ordinary line.
				lines.add(line);
			}
		}

		VNode current = null;
		int entries = 0;
		for (String l : lines) {
			// Only the first ':' splits, so a value such as a web address keeps its own colons.
			int colon = l.indexOf(':');
			if (colon < 0) {
				throw new VCardException("Line without ':' - " + l);
			}
			String name = l.substring(0, colon);
			String value = l.substring(colon + 1);
			int semicolon = name.indexOf(';');
			if (semicolon >= 0) {
				name = name.substring(0, semicolon);
			}
			// Parameters are cut first, then the group: "item1.TEL;TYPE=WORK" becomes "item1.TEL"
			// and then "TEL", so a dot inside a parameter never reaches this step.
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				name = name.substring(dot + 1);
			}
			name = name.trim().toUpperCase(Locale.US);

			// BEGIN or END with any other value, such as BEGIN:VEVENT, is not a boundary and is
			// stored as an ordinary property.
			if ("BEGIN".equals(name) && "VCARD".equalsIgnoreCase(value.trim())) {
				if (current != null) {
					throw new VCardException("BEGIN:VCARD inside an entry");
				}
				current = new VNode();
			} else if ("END".equals(name) && "VCARD".equalsIgnoreCase(value.trim())) {
				if (current == null) {
					throw new VCardException("END:VCARD without BEGIN:VCARD");
				}
				// Entries are handed over as soon as they close, so an exception on a later line
				// leaves the earlier entries in builder.
				builder.vNodeList.add(current);
				entries++;
				current = null;
			} else {
				if (current == null) {
					throw new VCardException("Property outside an entry - " + l);
				}
				PropertyNode prop = new PropertyNode();
				prop.propName = name;
				prop.propValue = value;
				current.propList.add(prop);
			}
		}
		if (current != null) {
			throw new VCardException("Entry without END:VCARD");
		}
		return entries > 0;
	}
}
