/*
 * Names the key agreement schemes by integer code, and fromCode maps a code back to its constant.
 */
package app.signing;

public enum KeyAgreementAlgorithm {
	UNKNOWN(0),
	DH_SINGLE_PASS_STDDH_SHA1KDF(1), // dhSinglePass-stdDH-sha1kdf-scheme
	DH_SINGLE_PASS_STDDH_SHA224KDF(2), // dhSinglePass-stdDH-sha224kdf-scheme
	DH_SINGLE_PASS_STDDH_SHA256KDF(3), // dhSinglePass-stdDH-sha256kdf-scheme
	DH_SINGLE_PASS_STDDH_SHA384KDF(4), // dhSinglePass-stdDH-sha384kdf-scheme
	DH_SINGLE_PASS_STDDH_SHA512KDF(5), // dhSinglePass-stdDH-sha512kdf-scheme
	MQV_SINGLE_PASS_SHA1KDF(6), // mqvSinglePass-sha1kdf-scheme
	MQV_SINGLE_PASS_SHA224KDF(7), // mqvSinglePass-sha224kdf-scheme
	MQV_SINGLE_PASS_SHA256KDF(8), // mqvSinglePass-sha256kdf-scheme
	MQV_SINGLE_PASS_SHA384KDF(9), // mqvSinglePass-sha384kdf-scheme
	MQV_SINGLE_PASS_SHA512KDF(10), // mqvSinglePass-sha512kdf-scheme
	P1_RSA_ENCRYPTION(11), // rsaEncryption
	ESDH(12), // ESDH
	ELGAMAL(13), // Elgamal
	ECDH(14), // ECDH
	;
	

	/**
	 * The constructor argument must match a case label in fromCode; a new constant without its own
	 * case is never returned by fromCode, which yields UNKNOWN for that code instead.
	 */
	private int code;
	
	KeyAgreementAlgorithm(int code) {
		this.code = code;
	}
	
	public static KeyAgreementAlgorithm fromCode(int code) {
		switch(code) {
		case 1: return DH_SINGLE_PASS_STDDH_SHA1KDF;
		case 2: return DH_SINGLE_PASS_STDDH_SHA224KDF;
		case 3: return DH_SINGLE_PASS_STDDH_SHA256KDF;
		case 4: return DH_SINGLE_PASS_STDDH_SHA384KDF;
		case 5: return DH_SINGLE_PASS_STDDH_SHA512KDF;
		case 6: return MQV_SINGLE_PASS_SHA1KDF;
		case 7: return MQV_SINGLE_PASS_SHA224KDF;
		case 8: return MQV_SINGLE_PASS_SHA256KDF;
		case 9: return MQV_SINGLE_PASS_SHA384KDF;
		case 10: return MQV_SINGLE_PASS_SHA512KDF;
		case 11: return P1_RSA_ENCRYPTION;
		case 12: return ESDH;
		case 13: return ELGAMAL;
		case 14: return ECDH;
		// Default has no statements of its own and shares case 0's return, so 0, negatives and
		// anything above 14 give UNKNOWN.
		default:
		case 0: return UNKNOWN;
		}
	}	

}
