/*
 * Checks SHA256withRSA signatures against the public key of an X.509 certificate given as bytes.
 * This is done either in one call or step by step: initVerify parses the certificate and prepares
 * a Signature, update feeds content in any number of pieces, and verify checks the signature
 * bytes. Failures are printed and reported as false.
 */
package com.telvaza.gsf;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/*
 * RSA Signature Verify
 */
public class GSrsa {

	// private options
	
	private Signature signature = null;

	// ctor / dtor

	public GSrsa (Activity activity)
	{
		
	}
	
	// public static methods
    
	public static final boolean verifyWithSHA256(byte[] sig, byte[] content, byte[] privateCertificate)
	{
		// The static path keeps no state. Any certificate, algorithm, key or signature error
		// leaves this false.
		boolean verify = false;
		
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(privateCertificate);
			Certificate cert = factory.generateCertificate(in);
			PublicKey key = cert.getPublicKey();
			
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(key);
			signature.update(content);
			
			verify = signature.verify(sig);
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}

		return verify;
	}
	
	// public methods
	
	public boolean initVerify(byte[] privateCertificate)
	{
		PublicKey key = null;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(privateCertificate);
			Certificate cert = factory.generateCertificate(in);
			key = cert.getPublicKey();
		} catch (CertificateException e) {
			e.printStackTrace();
			return false;
		}

		try {
			// Replaces any earlier Signature and drops the content fed by earlier update calls.
			signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public boolean update(byte[] content)
	{
		// Null until initVerify succeeds, so update and verify return false before that.
		if (signature == null)
			return false;
		
		boolean result = true;
		
		try {
			signature.update(content);
		} catch (SignatureException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}

	public boolean verify(byte[] sig)
	{
		if (signature == null)
			return false;

		boolean verify = false;
		
		try {
			// After verify, the Signature returns to its initialized state, so the same key can
			// check further content with new update calls.
			verify = signature.verify(sig);
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		
		return verify;
	}
}
