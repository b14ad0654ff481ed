package com.beldero.paymentgateway;

interface CredentialCipher {
    String encrypt(String plaintext) throws CredentialCryptoException;

    String decrypt(String ciphertext) throws CredentialCryptoException;
}
