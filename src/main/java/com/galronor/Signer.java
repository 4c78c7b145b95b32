/*
 * Signs a PDF read from a stream and returns the signed bytes, also writing them to a fixed output
 * file. SignPdf first opens the smart-card key store through a SunPKCS11 provider configured from
 * ConfigService, then takes the key and chain of the store's first alias. It then builds a
 * PdfSigner from the first Windows store signature entry and signs the whole document held in
 * memory. main runs this once on a fixed input file and prints any failure.
 */
package com.galronor;

import com.lanrano.WindowsKeyStore.SignatureDetailsEn;
import com.lanrano.WindowsKeyStore.WindowsKeyStore;
import com.caldaro.establishment.applet.dsig.component.ConfigService;
import com.caldaro.establishment.applet.dsig.sign.DocumentSigner;
import com.caldaro.establishment.applet.dsig.sign.EncryptDecrypt;
import com.caldaro.establishment.applet.dsig.sign.PdfSigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.List;

public class Signer {
	/**
	 * Key store type requested from the configured provider, not from the default provider list.
	 */
	private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";
	
	 public static void main(String[] args) {
		 try
		 {
		
		 File file = new File("c:\\test.pdf");
         // The stream is closed by try-with-resources only after SignPdf has read it to the end.
         try (FileInputStream fileInputStream=new FileInputStream(file)) {
			
		 
		 
		 Signer externalSignPdf=new Signer();
		 externalSignPdf.SignPdf(fileInputStream);
		 }


     }
     catch(Exception e) {
    	 e.printStackTrace();
     }
	}
	/**
	 * The smart-card store must load before signing starts, so a card or PIN failure stops the run
	 * early. Any exception is printed and then rethrown to the caller.
	 */
	public  ByteArrayOutputStream SignPdf(InputStream tInputStream) throws Exception
	{
		KeyStore keyStore = null;
		PrivateKey privateKey = null;
		Certificate[] chain  = null;
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		try {
				String pkcs11LibraryFileName="C:\\WINDOWS\\system32\\aetpkss1.dll";
				String pinCode = "<SMART_CARD_PIN>";
				keyStore     =loadKeyStoreFromSmartCard(pkcs11LibraryFileName, pinCode);
				// Throws KeyStoreException when the card store has no aliases, so nothing is
				// signed.
				PrivateKeyAndCertChain privateKeyAndCertChain = getPrivateKeyAndCertChain(keyStore);
				privateKey = privateKeyAndCertChain.mPrivateKey;
				chain = privateKeyAndCertChain.mCertificationChain;


				List<SignatureDetailsEn> tSignatureList = new WindowsKeyStore().getSignatureList();
				
				String password = "";
				byte[] bPassword = password.getBytes();
				
				System.out.println("Plain Byte Array length: " + bPassword.length);
				String ebPassword = EncryptDecrypt.encryptBytesAndBase64Encode(bPassword);
				System.out.println("Encrypted Byte Array length: " + ebPassword.length());
				
				// Uses the first entry of the Windows store list; an empty list throws
				// IndexOutOfBoundsException, printed below and passed on to the caller.
				DocumentSigner signer = new PdfSigner(tSignatureList.get(0), "asd", "as", ebPassword.getBytes());
		        
		        // The whole input is buffered first. The signed result fills the returned buffer
		        // before the file copy, so both hold the same bytes.
		        signer.sign(getBytesFromInputStream(tInputStream)).writeTo(byteArrayOutputStream);
		        try (FileOutputStream fileOutputStream = new FileOutputStream("c:\\test1.pdf")) {
		        	byteArrayOutputStream.writeTo(fileOutputStream);
		        }

			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			}
			return byteArrayOutputStream;
	}
	
	/**
	 * Reads until read returns -1, in chunks of up to 65535 bytes. For example, a 150000-byte
	 * stream takes reads of 65535, 65535 and 18930. The stream is left open for its owner to
	 * close.
	 */
	public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
	    try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
	        byte[] buffer = new byte[0xFFFF];

	        for (int len; (len = is.read(buffer)) != -1;)
	            os.write(buffer, 0, len);

	        os.flush();

	        return os.toByteArray();
	    }
	}

	
	public KeyStore loadKeyStoreFromSmartCard(
			String aPKCS11LibraryFileName,
			String aSmartCardPIN
			) throws GeneralSecurityException, IOException {
		
		// The provider configuration text comes from ConfigService rather than from the
		// parameters.
		byte[] pkcs11ConfigBytes = ConfigService.SmartCard();
		
		Provider pkcs11Provider = null;
		try {
			
			// The installed SunPKCS11 provider is configured with the config text; "--" marks
			// the argument as the text itself rather than a file name.
			pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + new String(pkcs11ConfigBytes));
			// Registering the provider makes it visible in the global Security list as well as to
			// the getInstance call below.
			Security.addProvider(pkcs11Provider);
		
		} catch (Exception e) {
			e.printStackTrace();
			// Configuration failures arrive wrapped in a ProviderException, so the cause's message
			// is reported when present.
			Throwable reason = e.getCause() != null ? e.getCause() : e;
			throw new KeyStoreException("Can initialize Sun PKCS#11 security provider. Reason: "
					+ reason.getMessage());
		}

		char[] pin = aSmartCardPIN.toCharArray();
		KeyStore keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, pkcs11Provider);
		// A null stream is passed because a token-backed store reads its entries from the device;
		// the PIN unlocks it.
		keyStore.load(null, pin);
		return keyStore;
	}

	/**
	 * Pairs the private key and certificate chain found under one alias.
	 */
	static class PrivateKeyAndCertChain {
		public PrivateKey mPrivateKey;
		public Certificate[] mCertificationChain;
	}

	/**
	 * Uses only the first alias in enumeration order. The key is fetched with a null password,
	 * relying on the PIN given when the store was loaded.
	 */
	private PrivateKeyAndCertChain getPrivateKeyAndCertChain(KeyStore aKeyStore) throws GeneralSecurityException {
		Enumeration aliasesEnum = aKeyStore.aliases();
		if (aliasesEnum.hasMoreElements()) {
			String alias = (String) aliasesEnum.nextElement();
			Certificate[] certificationChain = aKeyStore.getCertificateChain(alias);
			PrivateKey privateKey = (PrivateKey) aKeyStore.getKey(alias, null);
			PrivateKeyAndCertChain privateKeyAndCertChain = new PrivateKeyAndCertChain();
			privateKeyAndCertChain.mPrivateKey = privateKey;
			privateKeyAndCertChain.mCertificationChain = certificationChain;
			return privateKeyAndCertChain;
		} else {
			throw new KeyStoreException("The keystore is empty!");
		}
	}
	
}
