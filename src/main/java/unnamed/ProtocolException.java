/*
 * Checked exception that carries an int status code and an optional cause. getMessage turns the
 * code into text: each code from -4528 to -4501 has a fixed English message. Any other code yields
 * "Unknown error code: " followed by the number. The cause lives in this class's own field and is
 * returned by its own getCause, so the Exception superclass is given neither message nor cause.
 */
package unnamed;

public final class ProtocolException extends Exception {

    /**
     * Status code.
     */
    private int code;
    
    /**
     * Exception's cause.
     */
    private Throwable cause;
    
    /**
     * Leaves cause null, so getCause returns null.
     */
    public ProtocolException(int code) {
        this.code = code;
    }
    
    public ProtocolException(int code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }
        
    public final int getCode() {
        return code;
    }
    
    /**
     * Overrides Throwable.getCause to return the field set by the constructor.
     */
    public final Throwable getCause() {
        return cause;
    }
    
    /**
     * Built from code on each call and never cached. E.g. -4999 gives "Unknown error code: -4999",
     * and -4501 gives "Internal error", the code CryptoUtils.processCipher uses for any cipher
     * failure.
     */
    public final String getMessage() {
        String message = "Unknown error code: " + code;
        switch (code) {
            case -4528:
                message = "The checksum cannot be validated.";
                break;
            case -4527:
                message = "Shared data length too long. Max length is 512.";
                break;
            case -4526:
                message = "Shared data length too long. Min length is 4.";
                break;
            case -4525:
                message = "Shared data length null or empty.";
                break;
            case -4524:
                message = "Error while checking the nonce: the decrypted nonce is not equal to the nonce which is provided in parameter.";
                break;
            // From -4523 down to -4503 the messages come in groups per input, ordered null or
            // empty, wrong length, wrong format. The groups cover the server initial vector,
            // encrypted nonces, client nonce, encrypted server public key, client private key and
            // CHS key. XFAD has only the null and format cases, and XERC only the format case.
            case -4523:
                message = "Incorrect Server initial vector format. Must be a 32 hexadecimal string.";
                break;
            case -4522:
                message = "Incorrect Server initial vector length. Must be a 32 hexadecimal string.";
                break;
            case -4521:
                message = "Server initial vector null or empty. Must be a 32 hexadecimal string.";
                break;
            case -4520:
                message = "Incorrect XERC format. Must be an hexadecimal string.";
                break;
            case -4519:
                message = "Incorrect XFAD format. Must be an hexadecimal string.";
                break;
            case -4518:
                message = "XFAD null or empty. Must be an hexadecimal string.";
                break;
            case -4517:
                message = "Incorrect Client nonce format. Must be a 8 hexadecimal string.";
                break;
            case -4516:
                message = "Incorrect Client nonce length. Must be a 8 hexadecimal string.";
                break;
            case -4515:
                message = "Client nonce null or empty. Must be a 8 hexadecimal string.";
                break;
            case -4514:
                message = "Incorrect Encrypted nonces format. Must be a 32 hexadecimal string.";
                break;
            case -4513:
                message = "Incorrect Encrypted nonces length. Must be a 32 hexadecimal string.";
                break;
            case -4512:
                message = "Encrypted nonces null or empty. Must be a 32 hexadecimal string.";
                break;
            case -4511:
                message = "Incorrect Encrypted server public key format. Must be a 128 hexadecimal string.";
                break;
            case -4510:
                message = "Incorrect Encrypted server public key length. Must be a 128 hexadecimal string.";
                break;
            case -4509:
                message = "Encrypted server public key null or empty. Must be a 128 hexadecimal string.";
                break;
            case -4508:
                message = "Incorrect Client private key format. Must be a 64 hexadecimal string.";
                break;
            case -4507:
                message = "Incorrect Client private key length. Must be a 64 hexadecimal string.";
                break;
            case -4506:
                message = "Client private key null or empty. Must be a 64 hexadecimal string.";
                break;
            case -4505:
                message = "Incorrect CHS key format. Must be a 32 hexadecimal string.";
                break;
            case -4504:
                message = "Incorrect CHS key length. Must be a 32 hexadecimal string.";
                break;
            case -4503:
                message = "CHS key null or empty. Must be a 32 hexadecimal string.";
                break;
            case -4502:
                message = "Activation password too long. Limited to 512 characters.";
                break;
            case -4501:
                message = "Internal error";
                break;
        }
        return message;
    }
    
}
