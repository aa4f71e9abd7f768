/*
 * Names the digest algorithms by integer code; fromCode turns a code back into its constant.
 */
package app.signing;

public enum HashAlgorithm {
	UNKNOWN(0),
	SHA1(1), // SHA-1
	SHA224(2), // SHA-224
	SHA256(3), // SHA-256
	SHA384(4), // SHA-384
	SHA512(5), // SHA-512
	MD2(6), // MD2
	MD5(7), // MD5
	RIPEMD160(8); // RIPEMD-160
	
	private int code;
	
	HashAlgorithm(int code) {
		this.code = code;
	}
	
	public static HashAlgorithm fromCode(int code) {
		switch(code) {
		case 1: return SHA1;
		case 2: return SHA224;
		case 3: return SHA256;
		case 4: return SHA384;
		case 5: return SHA512;
		case 6: return MD2;
		case 7: return MD5;
		case 8: return RIPEMD160;
		// Unlisted codes such as 9 or -1 reach case 0's return and give UNKNOWN.
		default:
		case 0: return UNKNOWN;
		}
	}
}
