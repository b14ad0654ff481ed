package com.beldero.paymentgateway;

/** Gateway credentials could not be encrypted, decrypted or stored. */
final class CredentialCryptoException extends Exception {
    CredentialCryptoException(String message) {
        super(message);
    }

    CredentialCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
