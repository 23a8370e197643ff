/*
 * Holds one public list that VCardParser.parse fills with one PropertyNode per property line.
 */
package cz.solvivel.citybee.vCard;

import java.util.ArrayList;
import java.util.List;

/**
 * One BEGIN:VCARD ... END:VCARD entry with its properties in the order they were written.
 */
public class VNode {
	public List<PropertyNode> propList = new ArrayList<PropertyNode>();
}
