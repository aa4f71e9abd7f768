package app.signing;

/**
 * Codes 1 to 26 pair a key type with a digest. Codes 27 to 29 name only the key algorithm, with no
 * digest.
 */
public enum SignatureAlgorithm {
	UNKNOWN(0),
	ECDSA_SHA1(1), // ecdsa-with-SHA1
	ECDSA_SHA224(2), // ecdsa-with-SHA224
	ECDSA_SHA256(3), // ecdsa-with-SHA256
	ECDSA_SHA384(4), // ecdsa-with-SHA384
	ECDSA_SHA512(5), // ecdsa-with-SHA512
	DSA_SHA1(6), // id-dsa-with-sha1
	DSA_SHA224(7), // id-dsa-with-sha224
	DSA_SHA256(8), // id-dsa-with-sha256
	RSA_SHA1(9), // sha1WithRSAEncryption
	RSA_MD5(10), // md5WithRSAEncryption
	RSA_MD2(11), // md2WithRSAEncryption
	RSA_SHA224(12), // sha224WithRSAEncryption
	RSA_SHA256(13), // sha256WithRSAEncryption
	RSA_SHA384(14), // sha384WithRSAEncryption
	RSA_SHA512(15), // sha512WithRSAEncryption
	RSA_PSS_SHA1(16), // RSASSA-PSS with SHA-1
	RSA_PSS_SHA224(17), // RSASSA-PSS with SHA-224
	RSA_PSS_SHA256(18), // RSASSA-PSS with SHA-256
	RSA_PSS_SHA384(19), // RSASSA-PSS with SHA-384
	RSA_PSS_SHA512(20), // RSASSA-PSS with SHA-512
	ECGDSA_SHA1(21), // ECGDSA with SHA-1
	ECGDSA_SHA224(22), // ECGDSA with SHA-224
	ECGDSA_SHA256(23), // ECGDSA with SHA-256
	ECGDSA_SHA384(24), // ECGDSA with SHA-384
	ECGDSA_SHA512(25), // ECGDSA with SHA-512
	ECDSA_WAPI_SHA256(26), // ecdsa-with-SHA256 WAPI-specific
	RSA(27), // rsaEncryption
	DSA(28), // id-dsa
	ECDSA(29), // id-ecPublicKey
	;

	private int code;
	
	SignatureAlgorithm(int code) {
		this.code = code;
	}
	
	/**
	 * Any code outside 1 to 29, including negatives, reaches the default and yields UNKNOWN. The
	 * code field is not consulted, so constants and cases must be kept in step by hand when codes
	 * are added or renumbered.
	 */
	public static SignatureAlgorithm fromCode(int code) {
		switch(code) {
		case 1: return ECDSA_SHA1;
		case 2: return ECDSA_SHA224;
		case 3: return ECDSA_SHA256;
		case 4: return ECDSA_SHA384;
		case 5: return ECDSA_SHA512;
		case 6: return DSA_SHA1;
		case 7: return DSA_SHA224;
		case 8: return DSA_SHA256;
		case 9: return RSA_SHA1;
		case 10: return RSA_MD5;
		case 11: return RSA_MD2;
		case 12: return RSA_SHA224;
		case 13: return RSA_SHA256;
		case 14: return RSA_SHA384;
		case 15: return RSA_SHA512;
		case 16: return RSA_PSS_SHA1;
		case 17: return RSA_PSS_SHA224;
		case 18: return RSA_PSS_SHA256;
		case 19: return RSA_PSS_SHA384;
		case 20: return RSA_PSS_SHA512;
		case 21: return ECGDSA_SHA1;
		case 22: return ECGDSA_SHA224;
		case 23: return ECGDSA_SHA256;
		case 24: return ECGDSA_SHA384;
		case 25: return ECGDSA_SHA512;
		case 26: return ECDSA_WAPI_SHA256;
		case 27: return RSA;
		case 28: return DSA;
		case 29: return ECDSA;
		default:
		case 0: return UNKNOWN;
		}
	}	
}
