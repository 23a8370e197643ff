/*
 * Declares one method that turns a contents string into formatted text.
 */
package cz.solvivel.citybee.qr.encode;

interface Formatter {

  String format(String contents);

}
