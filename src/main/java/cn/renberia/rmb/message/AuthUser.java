/*
 * Serializable holder for four optional strings, an id, a password, a level and a type, set and
 * read through plain accessors. Equality and hashing cover all four fields, the password included,
 * so two instances that differ only in password are unequal. A field changed after the object is
 * used as a map key or set member changes its hash.
 */
package cn.renberia.rmb.message;

import java.io.Serializable;

public class AuthUser implements Serializable  {

	private String authUserId;  //授权人ID
	private String authUserPassword; //授权人口令
	private String authUserLevel;  //授权人等级
	private String authUserType; //授权人类型

	/**
	 * @return the authUserId
	 */
	public String getAuthUserId() {
		return authUserId;
	}
	/**
	 * @param authUserId the authUserId to set
	 */
	public void setAuthUserId(String authUserId) {
		this.authUserId = authUserId;
	}
	/**
	 * @return the authUserPassword
	 */
	public String getAuthUserPassword() {
		return authUserPassword;
	}
	/**
	 * @param authUserPassword the authUserPassword to set
	 */
	public void setAuthUserPassword(String authUserPassword) {
		this.authUserPassword = authUserPassword;
	}
	/**
	 * @return the authUserLevel
	 */
	public String getAuthUserLevel() {
		return authUserLevel;
	}
	/**
	 * @param authUserLevel the authUserLevel to set
	 */
	public void setAuthUserLevel(String authUserLevel) {
		this.authUserLevel = authUserLevel;
	}
	/**
	 * @return the authUserType
	 */
	public String getAuthUserType() {
		return authUserType;
	}
	/**
	 * @param authUserType the authUserType to set
	 */
	public void setAuthUserType(String authUserType) {
		this.authUserType = authUserType;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields fold with multiplier 31 in the order id, level, password, type, which differs
		// from declaration order; null adds 0, so with all four null the running value goes 1, 31,
		// 961, 29791 and ends at 923521.
		result = prime * result + ((authUserId == null) ? 0 : authUserId.hashCode());
		result = prime * result + ((authUserLevel == null) ? 0 : authUserLevel.hashCode());
		result = prime * result + ((authUserPassword == null) ? 0 : authUserPassword.hashCode());
		result = prime * result + ((authUserType == null) ? 0 : authUserType.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact-class comparison means no subclass instance is ever equal to an AuthUser.
		if (getClass() != obj.getClass())
			return false;
		AuthUser other = (AuthUser) obj;
		if (authUserId == null) {
			if (other.authUserId != null)
				return false;
		} else if (!authUserId.equals(other.authUserId))
			return false;
		if (authUserLevel == null) {
			if (other.authUserLevel != null)
				return false;
		} else if (!authUserLevel.equals(other.authUserLevel))
			return false;
		if (authUserPassword == null) {
			if (other.authUserPassword != null)
				return false;
		} else if (!authUserPassword.equals(other.authUserPassword))
			return false;
		if (authUserType == null) {
			if (other.authUserType != null)
				return false;
		} else if (!authUserType.equals(other.authUserType))
			return false;
		return true;
	}
	@Override
	public String toString() {
		// The text lists all four values in declaration order, password included, and prints null
		// for unset fields.
		return "AuthUser [authUserId=" + authUserId + ", authUserPassword=" + authUserPassword + ", authUserLevel="
				+ authUserLevel + ", authUserType=" + authUserType + "]";
	}

}
