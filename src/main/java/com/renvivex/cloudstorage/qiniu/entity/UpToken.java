/*
 * Holds the upload token decoded from the token endpoint's JSON reply.
 */
package com.renvivex.cloudstorage.qiniu.entity;

public class UpToken {
	private String uptoken;

	public void setUptoken(String uptoken) {
		this.uptoken = uptoken;
	}
	
	public String getUptoken() {
		return uptoken;
	}
}
