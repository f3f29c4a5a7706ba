/*
 * Signs, verifies, encrypts and decrypts CMS messages with BouncyCastle while the private key
 * stays on a PKCS#11 token, reached through an open session and a key handle. Signing runs through
 * sign(): BouncyCastle builds the SignedData and calls TokenSigner for the signature bytes, and
 * TokenSigner digests in Java and has the token sign the hash. Decryption finds the matching
 * RecipientInfo and lets TokenRecipient obtain the content key, deriving the key encryption key on
 * the token and unwrapping it in Java. Verification and encryption use only public certificates
 * and need no token.
 */
package com.e1c.edmsrutoken.cmsoperations;

import static com.e1c.edmsrutoken.pkcs11utils.Pkcs11Operations.throwIfNotOk;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_CLASS;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_KEY_TYPE;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_VALUE;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKD_NULL;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKK_GOST28147;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKM_GOSTR3410;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKM_GOSTR3410_DERIVE;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKO_SECRET_KEY;

import com.e1c.edmsrutoken.pkcs11utils.Pkcs11Exception;
import com.e1c.edmsrutoken.pkcs11utils.RtPkcs11Library;
import com.e1c.edmsrutoken.pkcs11utils.SignAlgorithm;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.cryptopro.GostR3410TransportParameters;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.jcajce.spec.GOST28147WrapParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.Pkcs11;

/**
 * CMS on BouncyCastle with the key kept on the token: the token only signs digests
 * (CKM_GOSTR3410) and does the key agreement of decryption (CKM_GOSTR3410_DERIVE); the rest is
 * done here.
 */
public final class CmsOperations {

    /** BouncyCastle's name of the CryptoPro key wrap. */
    private static final String CRYPTO_PRO_KEY_WRAP = CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyWrap.getId();

    /**
     * One provider object is passed explicitly to every builder and to Cipher.getInstance, so
     * nothing depends on it being registered with java.security.Security.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private CmsOperations() {}

    /**
     * The four public sign methods only set the two flags of sign(): attached puts the data inside
     * the SignedData, and cadesBes adds the signing-certificate-v2 attribute. The session must be
     * able to use privateKey, and certificate must be the one for that key.
     */
    public static byte[] signAttached(byte[] data, long session, long privateKey, SignAlgorithm algorithm,
                                      X509CertificateHolder certificate) throws Exception {
        return sign(data, session, privateKey, algorithm, certificate, true, false);
    }

    public static byte[] signDetached(byte[] data, long session, long privateKey, SignAlgorithm algorithm,
                                      X509CertificateHolder certificate) throws Exception {
        return sign(data, session, privateKey, algorithm, certificate, false, false);
    }

    public static byte[] signCadesBesAttached(byte[] data, long session, long privateKey, SignAlgorithm algorithm,
                                              X509CertificateHolder certificate) throws Exception {
        return sign(data, session, privateKey, algorithm, certificate, true, true);
    }

    public static byte[] signCadesBesDetached(byte[] data, long session, long privateKey, SignAlgorithm algorithm,
                                              X509CertificateHolder certificate) throws Exception {
        return sign(data, session, privateKey, algorithm, certificate, false, true);
    }

    /** CMS SignedData; CAdES-BES adds the signing-certificate-v2 attribute. */
    private static byte[] sign(byte[] data, long session, long privateKey, SignAlgorithm algorithm,
                               X509CertificateHolder certificate, boolean attached, boolean cadesBes)
            throws Exception {
        // Built first, so a non-GOST algorithm throws IllegalArgumentException before any token
        // call.
        TokenSigner signer = new TokenSigner(session, privateKey, algorithm);
        // BouncyCastle digests the content with this provider for the message-digest attribute;
        // the DER of the signed attributes is what then passes through TokenSigner to the token.
        SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build());
        if (cadesBes) {
            // The certificate hash uses the same digest as the signature, and ESSCertIDv2 names
            // that algorithm explicitly because without it the field stands for SHA-256. Example:
            // for GOSTR3410_2012_512 the hash is 64 bytes, and for the other two algorithms it is
            // 32.
            Digest digest = signer.newDigest();
            byte[] certificateDer = certificate.getEncoded();
            digest.update(certificateDer, 0, certificateDer.length);
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash, 0);
            ESSCertIDv2 certId = new ESSCertIDv2(new AlgorithmIdentifier(signer.digestAlgorithm), hash,
                    new IssuerSerial(new GeneralNames(new GeneralName(certificate.getIssuer())),
                            certificate.getSerialNumber()));
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(certId))));
            // The attribute is passed as the base table, and the generator adds its standard
            // attributes, including the message digest, to it.
            builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)));
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Binds TokenSigner to the certificate, whose issuer and serial become the SignerInfo's
        // signer identifier.
        generator.addSignerInfoGenerator(builder.build(signer, certificate));
        // The signer certificate is embedded, which lets verify() find it by signer identifier
        // without outside certificates.
        generator.addCertificate(certificate);
        // With attached false the content is left out, so the signature can only be checked again
        // by passing the data to verifyDetachedSimplified.
        return generator.generate(new CMSProcessableByteArray(data), attached).getEncoded();
    }

    public static boolean verifyAttachedSimplified(byte[] signature, List<X509CertificateHolder> signers)
            throws CMSException {
        // An unparsable signature throws CMSException here instead of returning false.
        return verify(new CMSSignedData(signature), signers);
    }

    public static boolean verifyDetachedSimplified(byte[] data, byte[] signature, List<X509CertificateHolder> signers)
            throws CMSException {
        // The data is supplied again because a detached SignedData carries none.
        return verify(new CMSSignedData(new CMSProcessableByteArray(data), signature), signers);
    }

    /**
     * Each signer is checked against its certificate in the message and added to signers; false
     * unless there is a signer and every one verifies.
     */
    private static boolean verify(CMSSignedData signedData, List<X509CertificateHolder> signers) {
        Store<X509CertificateHolder> certificates = signedData.getCertificates();
        Collection<SignerInformation> signerInfos = signedData.getSignerInfos().getSigners();
        // Starts false for a message with no signers, so an empty SignerInfo set never verifies.
        boolean verified = !signerInfos.isEmpty();
        for (SignerInformation signerInfo : signerInfos) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = certificates.getMatches(signerInfo.getSID());
            // A signer whose certificate is not embedded makes the result false, but the loop goes
            // on so the other signers are still checked and collected.
            if (matches.isEmpty()) {
                verified = false;
                continue;
            }
            X509CertificateHolder certificate = matches.iterator().next();
            // The certificate is added before its signature is checked, so signers also lists the
            // certificates of signers that fail. Example: two signers with the second invalid
            // gives false and a list of two.
            signers.add(certificate);
            try {
                // &= keeps a false from an earlier signer.
                verified &= signerInfo.verify(
                        new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(certificate));
            } catch (Exception e) {
                // Any verifier failure, such as an unsupported algorithm or a bad key, counts as a
                // failed signature instead of escaping.
                verified = false;
            }
        }
        return verified;
    }

    /** CMS EnvelopedData: the content key transported to each certificate. */
    public static byte[] encryptByKeyTransportProtocol(byte[] data, List<X509Certificate> certificates,
                                                       ASN1ObjectIdentifier cipher) throws Exception {
        // Each certificate adds one recipient, and all of them receive the same content key, which
        // the generator creates for this call.
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        for (X509Certificate certificate : certificates) {
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider(PROVIDER));
        }
        // cipher is a content-encryption OID, such as a value of Utility.g_algByName; the content
        // is encrypted once for all recipients.
        return generator.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(cipher).setProvider(PROVIDER).build()).getEncoded();
    }

    /** The content for the first of the certificates that is a recipient; null where none is. */
    public static byte[] decrypt(byte[] encrypted, long session, long privateKey, List<X509Certificate> certificates)
            throws Exception {
        // Parsed once before the loop, so a malformed message throws here.
        CMSEnvelopedData envelopedData = new CMSEnvelopedData(encrypted);
        for (X509Certificate certificate : certificates) {
            // Certificates are tried in list order and the first one named as a recipient wins,
            // even if a later one would match too; privateKey must belong to that certificate.
            RecipientInformation recipient = envelopedData.getRecipientInfos().get(new JceKeyTransRecipientId(certificate));
            if (recipient != null) {
                // getContent calls TokenRecipient.extractSecretKey for the content key and then
                // decrypts the content in software.
                return recipient.getContent(new TokenRecipient(session, privateKey));
            }
        }
        return null;
    }

    /** Digests what it is given and has the token sign the digest. */
    private static final class TokenSigner implements ContentSigner {
        private final long session;
        private final long privateKey;
        private final ASN1ObjectIdentifier signatureAlgorithm;
        private final ASN1ObjectIdentifier digestAlgorithm;
        private final SignAlgorithm algorithm;
        /**
         * BouncyCastle writes the bytes to sign here through getOutputStream; they are kept until
         * getSignature digests them.
         */
        private final ByteArrayOutputStream content = new ByteArrayOutputStream();

        TokenSigner(long session, long privateKey, SignAlgorithm algorithm) {
            this.session = session;
            this.privateKey = privateKey;
            this.algorithm = algorithm;
            // signatureAlgorithm goes into the SignerInfo, and digestAlgorithm names the hash in
            // ESSCertIDv2.
            switch (algorithm) {
                case GOSTR3410_2001:
                    signatureAlgorithm = CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001;
                    digestAlgorithm = CryptoProObjectIdentifiers.gostR3411;
                    break;
                case GOSTR3410_2012_256:
                    signatureAlgorithm = RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_256;
                    digestAlgorithm = RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256;
                    break;
                case GOSTR3410_2012_512:
                    signatureAlgorithm = RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_512;
                    digestAlgorithm = RosstandartObjectIdentifiers.id_tc26_gost_3411_12_512;
                    break;
                default:
                    throw new IllegalArgumentException("the token signs with GOST R 34.10 only: " + algorithm);
            }
        }

        /**
         * Mirrors the constructor's switch; the default branch serves GOSTR3410_2012_256, because
         * the constructor has already rejected every other algorithm.
         */
        Digest newDigest() {
            switch (algorithm) {
                case GOSTR3410_2001:
                    return new GOST3411Digest();
                case GOSTR3410_2012_512:
                    return new GOST3411_2012_512Digest();
                default:
                    return new GOST3411_2012_256Digest();
            }
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // Written as the SignerInfo's signature algorithm.
            return new AlgorithmIdentifier(signatureAlgorithm);
        }

        @Override
        public OutputStream getOutputStream() {
            return content;
        }

        @Override
        public byte[] getSignature() {
            // CKM_GOSTR3410 signs a ready hash, so the bytes are hashed here: 32 bytes for
            // GOSTR3410_2001 and GOSTR3410_2012_256, and 64 for GOSTR3410_2012_512.
            Digest digest = newDigest();
            byte[] bytes = content.toByteArray();
            digest.update(bytes, 0, bytes.length);
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash, 0);
            try {
                Pkcs11 pkcs11 = RtPkcs11Library.getInstance();
                NativeLong hSession = new NativeLong(session);
                // Starts a sign operation for the key on this session; the mechanism takes no
                // parameter, hence the null pointer and 0 length.
                throwIfNotOk(pkcs11.C_SignInit(hSession, new CK_MECHANISM(new NativeLong(CKM_GOSTR3410), Pointer.NULL,
                        new NativeLong(0)), new NativeLong(privateKey)));
                NativeLongByReference length = new NativeLongByReference(new NativeLong(0));
                // The first C_Sign, with a null buffer, only reports the length and leaves the
                // operation active, so the second call with the same hash finishes it. Example: a
                // 2012_256 key reports 64 bytes and a 2012_512 key reports 128.
                throwIfNotOk(pkcs11.C_Sign(hSession, hash, new NativeLong(hash.length), null, length));
                byte[] signature = new byte[length.getValue().intValue()];
                throwIfNotOk(pkcs11.C_Sign(hSession, hash, new NativeLong(hash.length), signature, length));
                // Trimmed to the length the second call wrote, in case it is less than the one
                // first reported.
                return Arrays.copyOf(signature, length.getValue().intValue());
            } catch (Pkcs11Exception e) {
                // ContentSigner.getSignature cannot throw checked exceptions, so the PKCS#11
                // failure is rethrown unchecked with its message.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /**
     * Takes the content key out of a GostR3410KeyTransport: the token agrees the key encryption
     * key with the sender's ephemeral key and the UKM, and the CryptoPro key wrap is undone here.
     */
    private static final class TokenRecipient extends JceKeyTransEnvelopedRecipient {
        private final long session;
        private final long privateKey;

        TokenRecipient(long session, long privateKey) {
            // No software private key is given; extractSecretKey is overridden to use the token
            // key instead.
            super(null);
            this.session = session;
            this.privateKey = privateKey;
            setProvider(PROVIDER);
        }

        @Override
        protected Key extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm,
                                       AlgorithmIdentifier encryptedKeyAlgorithm,
                                       byte[] encryptedContentKey) throws CMSException {
            try {
                // encryptedContentKey holds the transport structure: the wrapped key with its MAC,
                // plus the sender's ephemeral public key, the UKM and the cipher parameter set.
                GostR3410KeyTransport transport = GostR3410KeyTransport.getInstance(encryptedContentKey);
                GostR3410TransportParameters parameters = transport.getTransportParameters();
                // The ephemeral public key's bit string itself holds an octet string with the raw
                // point, and the token takes that point as public data.
                byte[] publicValue = ASN1OctetString.getInstance(
                        parameters.getEphemeralPublicKey().parsePublicKey()).getOctets();
                // The UKM is used twice, as derive input on the token and as the wrap parameter
                // below, so both must see the same bytes.
                byte[] ukm = parameters.getUkm();
                byte[] kek = deriveOnToken(publicValue, ukm);
                Cipher unwrap = Cipher.getInstance(CRYPTO_PRO_KEY_WRAP, PROVIDER);
                unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "GOST28147"),
                        new GOST28147WrapParameterSpec(parameters.getEncryptionParamSet(), ukm));
                // The unwrap input is the encrypted key followed by its MAC; a 32-byte GOST 28147
                // key and a 4-byte MAC make 36 bytes.
                byte[] wrapped = org.bouncycastle.util.Arrays.concatenate(
                        transport.getSessionEncryptedKey().getEncryptedKey(),
                        transport.getSessionEncryptedKey().getMacKey());
                // The unwrap checks the MAC, so a wrong key encryption key, UKM or parameter set
                // fails here.
                return unwrap.unwrap(wrapped, "GOST28147", Cipher.SECRET_KEY);
            } catch (Exception e) {
                // Any failure, whether from the token or from ASN.1 parsing, reaches the caller of
                // getContent as a CMSException with this cause.
                throw new CMSException("cannot take the content key: " + e.getMessage(), e);
            }
        }

        /** CKM_GOSTR3410_DERIVE with kdf CKD_NULL: the 32-byte key encryption key. */
        private byte[] deriveOnToken(byte[] publicValue, byte[] ukm) throws Pkcs11Exception {
            Pkcs11 pkcs11 = RtPkcs11Library.getInstance();
            NativeLong hSession = new NativeLong(session);
            CK_GOSTR3410_DERIVE_PARAMS parameters = new CK_GOSTR3410_DERIVE_PARAMS();
            // CKD_NULL applies no further key derivation function, so the agreed value itself
            // becomes the key encryption key.
            parameters.kdf = new NativeLong(CKD_NULL);
            // The Memory blocks stay reachable through the structure's fields, so they are not
            // freed before C_DeriveKey reads them.
            parameters.pPublicData = bytes(publicValue);
            parameters.ulPublicDataLen = new NativeLong(publicValue.length);
            parameters.pUKM = bytes(ukm);
            parameters.ulUKMLen = new NativeLong(ukm.length);
            // write() copies the Java field values into the structure's native memory; without it
            // the token would read memory that was never set.
            parameters.write();
            // toArray lays the attributes out contiguously, as the C template array requires.
            CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(2);
            template[0].type = new NativeLong(CKA_CLASS);
            template[0].pValue = nativeLong(CKO_SECRET_KEY);
            // Both values are CK_ULONGs, so each length is the native long size, 4 or 8 bytes
            // depending on the platform.
            template[0].ulValueLen = new NativeLong(NativeLong.SIZE);
            template[1].type = new NativeLong(CKA_KEY_TYPE);
            template[1].pValue = nativeLong(CKK_GOST28147);
            template[1].ulValueLen = new NativeLong(NativeLong.SIZE);
            NativeLongByReference key = new NativeLongByReference();
            throwIfNotOk(pkcs11.C_DeriveKey(hSession,
                    new CK_MECHANISM(new NativeLong(CKM_GOSTR3410_DERIVE), parameters.getPointer(),
                            new NativeLong(parameters.size())),
                    new NativeLong(privateKey), template, new NativeLong(template.length), key));
            // Two-call read: the first C_GetAttributeValue, with no buffer, fills only ulValueLen,
            // and the second copies CKA_VALUE into the Memory sized from it.
            CK_ATTRIBUTE[] value = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
            value[0].type = new NativeLong(CKA_VALUE);
            throwIfNotOk(pkcs11.C_GetAttributeValue(hSession, key.getValue(), value, new NativeLong(1)));
            value[0].pValue = new Memory(value[0].ulValueLen.longValue());
            throwIfNotOk(pkcs11.C_GetAttributeValue(hSession, key.getValue(), value, new NativeLong(1)));
            return value[0].pValue.getByteArray(0, value[0].ulValueLen.intValue());
        }
    }

    /**
     * Copies value into newly allocated native memory for a pointer field.
     */
    private static Memory bytes(byte[] value) {
        Memory memory = new Memory(value.length);
        memory.write(0, value, 0, value.length);
        return memory;
    }

    /**
     * A single native long in native memory, which is the form of a CK_ULONG attribute value.
     */
    private static Memory nativeLong(long value) {
        Memory memory = new Memory(NativeLong.SIZE);
        memory.setNativeLong(0, new NativeLong(value));
        return memory;
    }
}
