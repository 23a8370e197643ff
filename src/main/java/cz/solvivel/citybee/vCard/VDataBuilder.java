/*
 * Holds one public list that VCardParser.parse appends to. The parser never clears it, so reusing
 * one builder collects entries from several calls.
 */
package cz.solvivel.citybee.vCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the entries VCardParser reads, in their order.
 */
public class VDataBuilder {
	public List<VNode> vNodeList = new ArrayList<VNode>();
}
