package com.talveno.mobilize.ddsclient.core.security.validatorimpl;

import com.talveno.mobilize.ddsclient.core.security.validator.CertificateInvalidException;
import com.talveno.mobilize.ddsclient.core.security.validator.InvalidPeerException;
import com.talveno.mobilize.ddsclient.core.security.validator.SSLSessionValidator;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * Utility class to perform SSL peer verification (checking if the peer name matches one of the names authorized by a peer's certificate)
 * <p>
 */
public class DDSClientSSLSessionVerification implements SSLSessionValidator {

	/**
	 * Wildcard matching is on by default.
	 */
	protected boolean bWildCardSupport = true;
	
	/**
	 * Enable or disable Wild Card support for peer name matching
	 * 
	 * @param bSet
	 *            whether the matcher should check for wild cards in peer names (true:= enabled, false:= disabled)
	 */
	public void supportWildCardNames(boolean bSet) {
		bWildCardSupport = bSet;
	}

	/**
	 * Check if the peer matches any of the names associated with it's certificate.
	 * 
	 * @param peerHost
	 *            peer's host name to validate
	 * @param session
	 *            current SSL session object
	 * @throws InvalidPeerException
	 */
	public void validPeer(String peerHost, SSLSession session) throws InvalidPeerException, Exception {
		boolean bValid = false;
		X509Certificate peerCert = getPeerCertificate(session);
		String certHostName = extractHostName(peerCert.getSubjectX500Principal());
		List<String> altNames = extractAltNames(peerCert);

		// step one, check peer name against any alternate names, if there are.
		if (altNames.size() > 0)
			bValid = peerMatchAltNames(peerHost, altNames, bWildCardSupport);

		// step two, if peer name does not match any alt name, check peer host name agains cert host name
		if (!bValid)
			if (peerHost.equalsIgnoreCase(certHostName))
				bValid = true;

		if (!bValid)
			throw new InvalidPeerException(peerHost);
	}

	/**
	 * Check if the certificate has expired.
	 * 
	 * @param session
	 *            current SSL session object
	 * 
	 * @throws CertificateInvalidException
	 */
	public void validPeerCertificate(SSLSession session) throws CertificateInvalidException {
		try {
			X509Certificate peerCert = getPeerCertificate(session);
			// Validity is checked against the current time. Any failure, including a session with
			// no peer certificates, becomes a CertificateInvalidException.
			peerCert.checkValidity(); // throws CertificateExpiredException if expired										
		} catch (Exception exception) {
			throw new CertificateInvalidException(exception);
		}
	}

	/**
	 * Perform the actual comparison between peer and host names
	 * 
	 * @param peerHost
	 *            peer's host name
	 * @param altNames
	 *            list of alternate names
	 * @param bWildCardSupport
	 *            true enable wild card matching
	 * @return true if peer matches the alternate names
	 */
	protected boolean peerMatchAltNames(String peerHost, List<String> altNames, boolean bWildCardSupport) {
		boolean bMatch = false;

		// Splits at the first dot only: "a.b.c" gives head "a" and tail "b.c". A host with no dot
		// has a null tail.
		String[] comps = peerHost.split("\\.", 2);
		String peerHead = comps[0];
		String peerTail = null;
		if (comps.length > 1)
			peerTail = comps[1];

		Iterator<String> iter = altNames.iterator();
		// The loop stops at the first alt name that matches.
		while (iter.hasNext() && !bMatch) {
			// if no wild card support, check for equality only
			if (!bWildCardSupport) {
				bMatch = peerHost.equalsIgnoreCase(iter.next());
				continue;
			}

			// wild card support
			{
				String altName = iter.next();
				comps = altName.split("\\.", 2);
				String altHead = comps[0];
				String altTail = null;
				if (comps.length > 1) {
					altTail = comps[1];
					// Tails must be equal, ignoring case, so a wildcard covers only the leftmost
					// label: "*.b.c" matches "a.b.c" but not "x.a.b.c".
					if (!altTail.equalsIgnoreCase(peerTail))
						continue;

					if (altHead.equals("*") || altHead.equals("\\*")
							|| altHead.equalsIgnoreCase(peerHead))
						bMatch = true;
					else
						// check for explicit wild card
						if (Pattern.matches("[^\\*]+\\*", altHead)) {
							String altHeadExplicit = altHead.substring(0,altHead.length() - 1);
							if (peerHead.toLowerCase().startsWith(
									altHeadExplicit.toLowerCase()))
								bMatch = true;
						}
				} else {
					// check for no . (no alt tail), alt head must have explicit wild card "*", else literal check
					if (Pattern.matches("[^\\*]+\\*", altHead)) {
						String altHeadExplicit = altHead.substring(0, altHead.length() - 1);
						if (peerHead.toLowerCase().startsWith(altHeadExplicit.toLowerCase()))
							bMatch = true;
					} else
						bMatch = peerHost.equalsIgnoreCase(altName);
				}
			}
		}

		return bMatch;
	}

	/**
	 * Extract the DNS names, if any, from the subject alternative name extension of the certificate
	 * 
	 * @param peerCert
	 *            current peer certificate
	 * @return a list containing all the DNS names associated with the certificate subject.
	 */
	protected List<String> extractAltNames(X509Certificate peerCert) throws CertificateParsingException {
		ArrayList<String> altNames = new ArrayList<String>();

		// The result is null when the certificate has no alternative-name extension. Each entry is
		// a two-item list of type and value.
		Collection<List<?>> names = peerCert.getSubjectAlternativeNames();
		if (names != null) {
			Iterator iter = names.iterator();

			while (iter.hasNext()) {
				List asn1 = (List) iter.next();
				int nSize = asn1.size();
				if (nSize == 2) { // type { 0 }, member { 1 } structure, check first for type
					Integer type = (Integer) asn1.get(0);
					// Type 2 is the DNS name entry. IP addresses and all other types are skipped.
					if (type == 2) // only extract DNSNAME
						altNames.add((String) asn1.get(1));
				}
			}
		}

		return altNames;
	}

	/**
	 * Extract the certificate peerCert from the current SSL session.
	 * 
	 * @param session
	 *            current SSL session object
	 * @return the peer certificate
	 */
	protected X509Certificate getPeerCertificate(SSLSession session) throws Exception {
		// Index 0 is the peer's own certificate, and the rest of the chain is not looked at. The
		// cast assumes an X.509 certificate.
		return (X509Certificate) session.getPeerCertificates()[0];
	}

	/**
	 * Extract the host name from the x500 principal of this certificate.
	 * <p>
	 * 
	 * @param x500Principal
	 *            current client security context x500Principal
	 * 
	 * @return host name, the value of the cn attribute, or an empty string if there is none.
	 */
	protected String extractHostName(X500Principal x500Principal) {
		return parseHostNameCanonical(x500Principal.getName(X500Principal.CANONICAL));
	}
	
	/**
	 * Parses the X500 canonicalized host name string of this certificate.
	 * <p>
	 * 
	 * @param dnName
	 *            current client security context x500Principal canonical host name string
	 * 
	 * @return host name, the characters following "cn=" up to the next comma, or an empty string if there is none.
	 */
	protected String parseHostNameCanonical(String dnName) {
		String hostName = "";
		// The canonical form lowercases the DN, so "cn=" is found. For example, "cn=host.b.c,o=x"
		// yields "host.b.c". A CN in the last position runs to the end of the string.
		int nIndex = dnName.indexOf("cn="); 
		if (nIndex > -1) {
			int nLength = dnName.length();
			int nEnd = dnName.indexOf(",", nIndex);
			if (nEnd > -1)
				nLength = nEnd;
			hostName = dnName.substring(nIndex+3, nLength);
		}
		
		return hostName;
	}	
}
