/*
 * Names four intent sources as constants, one of them NONE.
 */
package cz.solvivel.citybee.qr;

enum IntentSource {

  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE

}
