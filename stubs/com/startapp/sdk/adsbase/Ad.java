/* Stand-in for the StartApp SDK, which is not here: it shows no ads, and every load answers
 * no-fill on the main thread. */
package com.startapp.sdk.adsbase;

public class Ad {}
