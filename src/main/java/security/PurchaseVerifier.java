/*
 * verify rebuilds the RSA public key from its Base64 X.509 form. It then checks the Base64-decoded
 * signature against the UTF-8 bytes of the signed data, using SHA1withRSA.
 */
package security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's RSA signature of a purchase against the app's public key.
 */
public final class PurchaseVerifier {

	private PurchaseVerifier() {
	}

	/**
	 * @param base64PublicKey the X.509 encoded RSA public key, in Base64
	 * @param signedData the purchase JSON as the store signed it
	 * @param signature the Base64 signature of signedData
	 * @return whether the signature is valid; an empty signature never is
	 * @throws GeneralSecurityException for a key that can't be read
	 */
	public static boolean verify(String base64PublicKey, String signedData, String signature)
			throws GeneralSecurityException {
		// A missing data string or signature returns false before any key work, so these inputs
		// never throw.
		if (signedData == null || signature == null || signature.isEmpty()) {
			return false;
		}
		PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(key);
		// These bytes must match the signed JSON exactly; any change in the text fails
		// verification.
		verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
		return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
	}
}
