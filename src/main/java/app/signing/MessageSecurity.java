/*
 * Pairs a Protocol with an Operation and packs the pair into one int, with the protocol code in
 * the upper 16 bits and the operation code in the lower 16. fromCode and of both resolve through
 * lookup to a shared static instance, while the public constructor builds any pair directly.
 */
package app.signing;

/**
 * Combination of a security protocol and an operation applied to a message.
 */
public class MessageSecurity {

    private final Protocol protocol;
    private final Operation operation;

    public final static MessageSecurity none = new MessageSecurity(Protocol.NONE, Operation.NONE);

    public final static MessageSecurity smimeSign = new MessageSecurity(Protocol.SMIME, Operation.SIGN);
    public final static MessageSecurity smimeEncrypt = new MessageSecurity(Protocol.SMIME, Operation.ENCRYPT);
    public final static MessageSecurity smimeSignEncrypt = new MessageSecurity(Protocol.SMIME, Operation.SIGN_ENCRYPT);
    public final static MessageSecurity pgpSign = new MessageSecurity(Protocol.PGP, Operation.SIGN);
    public final static MessageSecurity pgpEncrypt = new MessageSecurity(Protocol.PGP, Operation.ENCRYPT);
    public final static MessageSecurity pgpSignEncrypt = new MessageSecurity(Protocol.PGP, Operation.SIGN_ENCRYPT);

    public MessageSecurity(Protocol protocol, Operation operation) {
        this.protocol = protocol;
        this.operation = operation;
    }

    public static MessageSecurity fromCode(int securityCode) {
        // The unsigned shift keeps the sign bit from spreading; for example 0x00020003 splits into
        // protocol 2 (PGP) and operation 3 (SIGN_ENCRYPT), giving pgpSignEncrypt.
        int protocol = securityCode >>> 16;
        int operation = securityCode & 0xFFFF;

        return lookup(protocol, operation);
    }

    /**
     * Only SMIME or PGP with SIGN, ENCRYPT or SIGN_ENCRYPT finds a constant; every other pair,
     * such as SMIME with NONE, falls through to none.
     */
    private static MessageSecurity lookup(int protocol, int operation) {
        if(protocol == Protocol.SMIME.getCode()) {
            if(operation == Operation.SIGN.getCode()) return smimeSign;
            if(operation == Operation.ENCRYPT.getCode()) return smimeEncrypt;
            if(operation == Operation.SIGN_ENCRYPT.getCode()) return smimeSignEncrypt;
        } else if(protocol == Protocol.PGP.getCode()) {
            if(operation == Operation.SIGN.getCode()) return pgpSign;
            if(operation == Operation.ENCRYPT.getCode()) return pgpEncrypt;
            if(operation == Operation.SIGN_ENCRYPT.getCode()) return pgpSignEncrypt;
        }

        return none;
    }

    public static MessageSecurity of(Protocol protocol, Operation operation) {
        return lookup(protocol.getCode(), operation.getCode());
    }

    public Operation getOperation() {
        return operation;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Inverse of fromCode for the named constants, e.g. PGP with SIGN gives 0x00020001; a
     * constructed pair like SMIME with NONE encodes to 0x00010000, which fromCode reads back as
     * none.
     */
    public int toCode() {
        return (protocol.getCode() << 16) | operation.getCode();
    }
}
