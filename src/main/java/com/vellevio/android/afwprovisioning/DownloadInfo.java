/*
 * Mutable holder for a download's URL and its SHA-1 and SHA-256 strings, each null until its
 * setter is called.
 */
package com.vellevio.android.afwprovisioning;

public class DownloadInfo {

	private String sha1;
	private String sha256;
	private String url;


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSha1() {
		return sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public void setSha256(String sha256) {
		this.sha256 = sha256;
	}

}
