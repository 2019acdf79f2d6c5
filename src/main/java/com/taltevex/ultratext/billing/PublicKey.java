/*
 * Holds two constant Base64 public key strings and one static key field that stays null until
 * assigned.
 */
package com.taltevex.ultratext.billing;

public class PublicKey {
	public static final String Base64EncodedPublicKeyObfuscated = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	public static final String Base64EncodedPublicKeyObfuscatedFBM = "YOUR_BASE64_ENCODED_PUBLIC_KEY_FBM";
	public static String Base64EncodedPublicKey;
}
