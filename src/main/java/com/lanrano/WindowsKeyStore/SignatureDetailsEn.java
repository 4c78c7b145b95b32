package com.lanrano.WindowsKeyStore;

import java.security.cert.X509Certificate;

/**
 * One certificate of a key store, as listed by WindowsKeyStore.
 */
public class SignatureDetailsEn {

	private X509Certificate x509Certificate;
	private String serialNumber;
	private String validFromDate;
	private String validToDate;
	private String issuedBy;
	private String issuedTo;
	private String[] certificateDetails;

	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setValidFromDate(String validFromDate) {
		this.validFromDate = validFromDate;
	}

	public void setValidToDate(String validToDate) {
		this.validToDate = validToDate;
	}

	public void setIssuedBy(String issuedBy) {
		this.issuedBy = issuedBy;
	}

	/**
	 * @return the store alias of the certificate
	 */
	public String getIssuedTo() {
		return issuedTo;
	}

	public void setIssuedTo(String issuedTo) {
		this.issuedTo = issuedTo;
	}

	/**
	 * @return the texts shown in the certificate table, one per column
	 */
	public String[] getCertificateDetails() {
		return certificateDetails;
	}

	public void setCertificateDetails(String[] certificateDetails) {
		this.certificateDetails = certificateDetails;
	}
}
