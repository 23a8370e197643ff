/*
 * A plain pair of public fields that VCardParser fills and appends to a VNode's propList.
 */
package cz.solvivel.citybee.vCard;

/**
 * One property line of a vCard: its name (upper case, without group and parameters) and its value
 * exactly as written, e.g. ADR keeps its ';' separated parts.
 */
public class PropertyNode {
	public String propName;
	public String propValue;
}
