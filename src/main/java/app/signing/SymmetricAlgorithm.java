package app.signing;

/**
 * Each constant carries a numeric code. fromCode must have a matching case for every constant, or
 * that constant can never be produced from a code.
 */
public enum SymmetricAlgorithm {
	UNKNOWN(0),
	TRIPLE_DES_CBC(1), // Triple-DES cipher in CBC mode
	AES_128_CBC(2), // AES-128 cipher in CBC mode
	AES_192_CBC(3), // AES-192 cipher in CBC mode
	AES_256_CBC(4), // AES-256 cipher in CBC mode 
	ARC2(5), // ARC2
	IDEA(6), // IDEA
	TRIPLE_DES(7), // Triple-DES 
	CAST5(8), // CAST5
	BLOWFISH(9), // Blowfish
	AES_128(10), // AES-128
	AES_192(11), // AES-192
	AES_256(12), // AES-256 
	TWOFISH(13); // Twofish
	
	private int code;
	
	SymmetricAlgorithm(int code) {
		this.code = code;
	}
	
	public static SymmetricAlgorithm fromCode(int code) {
		switch(code) {
		case 1: return TRIPLE_DES_CBC;
		case 2: return AES_128_CBC;
		case 3: return AES_192_CBC;
		case 4: return AES_256_CBC;
		case 5: return ARC2;
		case 6: return IDEA;
		case 7: return TRIPLE_DES;
		case 8: return CAST5;
		case 9: return BLOWFISH;
		case 10: return AES_128;
		case 11: return AES_192;
		case 12: return AES_256;
		case 13: return TWOFISH;
		default:
		// The default label falls through to case 0, so negatives and unlisted codes give UNKNOWN.
		case 0: return UNKNOWN;
		}
	}
}
